// Stand-in for the IronSource SDK (not served): its error.
package com.ironsource.mediationsdk.logger

class IronSourceError(val errorCode: Int, val errorMessage: String?)
