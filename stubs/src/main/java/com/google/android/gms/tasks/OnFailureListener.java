// Stand-in for Play services' OnFailureListener (com.google.android.gms.tasks).
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

public interface OnFailureListener {
	void onFailure(@NonNull Exception e);
}
