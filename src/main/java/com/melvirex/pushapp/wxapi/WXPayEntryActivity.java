/*
 * Declares an activity that inherits all of EntryActivity's behavior unchanged.
 */
package com.melvirex.pushapp.wxapi;

public class WXPayEntryActivity extends EntryActivity{
}
