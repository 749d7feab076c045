/*
 * Wraps a primary MallGroup comparator and consults ids only when it reports a tie.
 */
package com.solmelia.app.data.repository

import com.solmelia.app.data.remote.dto.MallGroup

/** 主序相同时按分类 ID 升序，缺失 ID 排在最后 */
class GroupIdFallbackComparator(
    private val primary: Comparator<MallGroup>,
) : Comparator<MallGroup> {
    override fun compare(a: MallGroup, b: MallGroup): Int {
        val p = primary.compare(a, b)
        if (p != 0) return p
        // A null id becomes Int.MAX_VALUE, so id 3 versus null is negative and two nulls tie.
        return compareValues(a.id ?: Int.MAX_VALUE, b.id ?: Int.MAX_VALUE)
    }
}
