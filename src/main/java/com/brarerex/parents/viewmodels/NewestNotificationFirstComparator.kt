/*
 * Orders notifications by createdAt in descending order by swapping the arguments to
 * compareValues. Equal timestamps compare as 0.
 */
package com.brarerex.parents.viewmodels

import com.brarerex.parents.models.ParentNotificationItem

// Newest notifications first.
class NewestNotificationFirstComparator : Comparator<ParentNotificationItem> {
    override fun compare(a: ParentNotificationItem, b: ParentNotificationItem): Int {
        return compareValues(b.createdAt, a.createdAt)
            }
    }
