/*
 * Names the dialog click-listener type used for the add-number dialog's confirm button.
 */
package com.brivimex.telephonymanager;

import android.content.DialogInterface;

interface Complete extends DialogInterface.OnClickListener{
}
