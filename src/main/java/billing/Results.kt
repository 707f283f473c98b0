package billing

/**
 * The results the client answers by itself, with the Play Billing response codes.
 */
object Results {
    val ok = ResponseResult(0, "")
    val serviceDisconnected = ResponseResult(-1, "The billing service is not connected.")
    val featureNotSupported = ResponseResult(-2, "The Play Store does not support this feature.")
    val timeout = ResponseResult(-3, "The billing service did not answer in time.")
    val billingUnavailable = ResponseResult(3, "Billing service unavailable on device.")
    val clientConnecting = ResponseResult(5, "Client is already in the process of connecting to billing service.")
    val invalidSkuType = ResponseResult(5, "SKU type can't be empty.")
    val invalidProductType = ResponseResult(5, "Product type can't be empty.")
}
