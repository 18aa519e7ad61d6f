/*
 * Starts activities, optionally for a result, and keeps a static map from request code to callback
 * so a result can be routed back through callBack, which the transfer activities call from
 * onActivityResult.
 */
package ca.norvatro.gsfmobile.transfer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

public class ActivityHelper {

    private static final HashMap<Integer, IActivityCallback> _callerClassCodeMap = new HashMap<>();

    public static void callActivity(Intent intent, Context context) {
        context.startActivity(intent);
    }

    public static void callActivityWithCallback(IActivityCallback callback, Intent intent, Context context) {

        // context must be an Activity. The first code is 100; otherwise it is one more than the
        // key at the end of the map's key array, so with only 100 pending the next is 101.
        Integer code;

        if (_callerClassCodeMap.isEmpty())
            code = 100;
        else {
            Integer[] keyList = _callerClassCodeMap.keySet().toArray(new Integer[_callerClassCodeMap.keySet().toArray().length]);

            Integer lastKey = keyList[keyList.length - 1];
            code = lastKey + 1;
        }

        _callerClassCodeMap.put(code, callback);

        ((Activity)context).startActivityForResult(intent, code);

    }

    public static void callBack(Integer requestCode, Integer resultCode, Intent data) {

        IActivityCallback callback = _callerClassCodeMap.get(requestCode);

        // Unknown codes are ignored. A known code is removed before its callback runs, so each
        // callback fires once.
        if (callback == null)
            return;

        _callerClassCodeMap.remove(requestCode);
        callback.callback(resultCode, data);

    }

}
