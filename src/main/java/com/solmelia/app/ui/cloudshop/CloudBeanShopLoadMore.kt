/*
 * Wraps the view model's load-more call as a no-argument function object.
 */
package com.solmelia.app.ui.cloudshop

/** 加载更多商品。 */
class CloudBeanShopLoadMore(private val viewModel: CloudShopViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.loadMore()
    }
}
