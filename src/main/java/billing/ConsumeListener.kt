package billing

interface ConsumeListener {
    fun onConsumeResponse(billingResult: ResponseResult, purchaseToken: String)
}
