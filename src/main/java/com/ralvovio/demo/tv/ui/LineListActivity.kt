/*
 * Declares an activity that adds nothing to ParentActivity and takes all of its behavior from it.
 */
package com.ralvovio.demo.tv.ui

class LineListActivity : ParentActivity()
