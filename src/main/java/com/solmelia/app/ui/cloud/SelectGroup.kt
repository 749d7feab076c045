package com.solmelia.app.ui.cloud

private class SelectGroup(private val viewModel: CloudViewModel) : (Int?) -> Unit {
    /**
     * A null groupId is passed through to selectGroup unchanged.
     */
    override fun invoke(groupId: Int?) {
        viewModel.selectGroup(groupId)
    }
}
