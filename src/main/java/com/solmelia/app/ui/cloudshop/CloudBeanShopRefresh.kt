/*
 * Wraps the view model's refresh call as a no-argument function object.
 */
package com.solmelia.app.ui.cloudshop

/** 刷新商品列表。 */
class CloudBeanShopRefresh(private val viewModel: CloudShopViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
