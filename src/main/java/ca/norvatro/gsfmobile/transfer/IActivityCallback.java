/*
 * Receives the result code and data of an activity started through ActivityHelper.
 */
package ca.norvatro.gsfmobile.transfer;

import android.content.Intent;

public interface IActivityCallback {
    void callback(int resultCode, Intent data);
}
