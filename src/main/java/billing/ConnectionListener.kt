package billing

interface ConnectionListener {
    fun onBillingSetupFinished(billingResult: ResponseResult)

    fun onBillingServiceDisconnected()
}
