// Stand-in for OnePush's entities (OnePushMsg, OnePushCommand): only the members this app calls.
// Serializable: BaseOnePushReceiver reads them from the broadcast's extras.
package com.peng.one.push.entity

import java.io.Serializable

class OnePushMsg(val keyValue: HashMap<String, String> = HashMap()) : Serializable

class OnePushCommand : Serializable
