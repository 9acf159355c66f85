/*
 * Defines the single-method hook through which PhoneStateEx's background HTTP helper hands back
 * the response text.
 */
package com.brivimex.telephonymanager;

interface Callback {
    void onRequest(String res); //回调函数
}
