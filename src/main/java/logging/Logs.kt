package logging

import billing.ResponseResult
import com.google.android.gms.internal.play_billing.zzfb
import com.google.android.gms.internal.play_billing.zzfj

object Logs {
    /** The record of call [op] failing for [reason] with [result]. */
    fun failure(reason: Int, op: Int, result: ResponseResult): zzfb {
        val details = zzfj.zzv()
        details.zzj(result.code)
        details.zzi(result.debugMessage)
        details.zzk(reason)
        val failure = zzfb.zzv()
        failure.zzi(details)
        failure.zzk(op)
        return failure.zzc()
    }
}
