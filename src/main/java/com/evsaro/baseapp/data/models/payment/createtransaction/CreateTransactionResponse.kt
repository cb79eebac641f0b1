package com.evsaro.baseapp.data.models.payment.createtransaction

import unnamed.ApiResponse
import unnamed.FinancialTransaction

/** The payment transaction a top-up created. */
class CreateTransactionResponse : ApiResponse<FinancialTransaction>()
