/*
 * Forwards the three billing broadcasts to BillingService as start requests, so the service does
 * the work and the receiver does none. For each known action, a new explicit intent carries only
 * the extras that BillingService reads. A notification is forwarded under the purchase-information
 * action instead of its own. Any other action is only logged.
 */
package com.belsanor.backup.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belsanor.backup.provider.BillingResult;
import com.belsanor.backup.service.BillingService;

public class BillingReceiver extends BroadcastReceiver {

    private static final String logTag = BillingReceiver.class.getSimpleName();

    public BillingReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("com.belsanor.backup", logTag + ".onReceive: " + intent);
        String action = intent.getAction();
        if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
            String signedData = intent.getStringExtra("inapp_signed_data");
            String signature = intent.getStringExtra("inapp_signature");
            // The intent is rebuilt with an explicit class so it reaches only BillingService. It
            // carries the signed data and signature unchanged for the service to parse.
            intent = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED");
            intent.setClass(context, BillingService.class);
            intent.putExtra("inapp_signed_data", signedData);
            intent.putExtra("inapp_signature", signature);
            context.startService(intent);
        } else if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action)) {
            String notifyId = intent.getStringExtra("notification_id");
            Log.i("com.belsanor.backup", logTag + ": notifyId: " + notifyId);
            // BillingService.onStart matches this action string and asks for purchase information
            // for this single notification ID.
            intent = new Intent("com.example.dungeons.GET_PURCHASE_INFORMATION");
            intent.setClass(context, BillingService.class);
            intent.putExtra("notification_id", notifyId);
            context.startService(intent);
        } else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
            long requestId = intent.getLongExtra("request_id", -1);
            // A missing code defaults to the ordinal of RESULT_ERROR, so the service treats it as
            // an error. A missing request ID becomes -1.
            int responseCodeIndex = intent.getIntExtra("response_code",
                    BillingResult.RESULT_ERROR.ordinal());

            intent = new Intent("com.android.vending.billing.RESPONSE_CODE");
            intent.setClass(context, BillingService.class);
            intent.putExtra("request_id", requestId);
            intent.putExtra("response_code", responseCodeIndex);
            context.startService(intent);
        } else {
            Log.w("com.belsanor.backup", logTag + ": unexpected action: " + action);
        }
    }
}
