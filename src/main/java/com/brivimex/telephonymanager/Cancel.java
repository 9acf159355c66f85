/*
 * Names the dialog cancel-listener type without adding any members.
 */
package com.brivimex.telephonymanager;

import android.content.DialogInterface;

interface Cancel extends DialogInterface.OnCancelListener{
}
