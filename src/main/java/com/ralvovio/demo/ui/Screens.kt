/*
 * Declares two screens whose classes add no members to ParentActivity.
 */
package com.ralvovio.demo.ui

import com.ralvovio.demo.tv.ui.ParentActivity

class NotificationActivity : ParentActivity()

class SettingActivity : ParentActivity()
