/*
 * Orders Line values by their type field; a null argument throws NullPointerException through the
 * !! operator.
 */
package com.ralvovio.demo.tv.ui

import com.ralvovio.connect.Line

class LineTypeComparator() : Comparator<Line> {
    override fun compare(first: Line?, second: Line?): Int {
        return compareValues(first!!.type, second!!.type)
    }
}
