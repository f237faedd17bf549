/* Stand-in for Play services' Tasks API: see Task. */
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
