/*
 * Passing b before a to compareValues reverses the natural order of sort.
 */
package com.solmelia.app.data.repository

import com.solmelia.app.data.remote.dto.MallGroup

/** 按 sort 降序，缺失 sort 视为 0 */
class GroupSortDescendingComparator : Comparator<MallGroup> {
    override fun compare(a: MallGroup, b: MallGroup): Int = compareValues(b.sort ?: 0, a.sort ?: 0)
}
