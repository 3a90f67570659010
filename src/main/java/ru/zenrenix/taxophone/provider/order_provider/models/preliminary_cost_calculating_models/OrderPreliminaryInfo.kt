package ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models

/** The price of a trip before it is ordered. */
class OrderPreliminaryInfo(val price: Double = 0.0)
