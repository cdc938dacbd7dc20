package ca.solreno.kstate.saga

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Execute multiple saga operations in parallel.
 *
 * This is useful when you have multiple independent operations that can
 * be executed concurrently, such as calling multiple services.
 *
 * Example:
 * ```kotlin
 * val results = parallelOps(
 *     { paymentService.process() },
 *     { inventoryService.reserve() },
 *     { shippingService.prepare() }
 * )
 * ```
 *
 * @param operations The suspending operations to execute
 * @return List of results from each operation
 */
suspend fun <R> parallelOps(vararg operations: suspend () -> R): List<R> = coroutineScope {
    // Results keep argument order, not completion order, and an empty call returns an empty list.
    // If any operation throws, coroutineScope cancels the others and rethrows.
    operations.map { op ->
        async { op() }
    }.awaitAll()
}

/**
 * Execute two operations in parallel and return their results as a pair.
 *
 * @param op1 First operation
 * @param op2 Second operation
 * @return Pair of (result1, result2)
 */
suspend fun <R1, R2> parallelPair(
    op1: suspend () -> R1,
    op2: suspend () -> R2
): Pair<R1, R2> = coroutineScope {
    val deferred1 = async { op1() }
    val deferred2 = async { op2() }
    // Both are started before either is awaited, so they overlap; a failure in either cancels the
    // other.
    Pair(deferred1.await(), deferred2.await())
}

/**
 * Execute three operations in parallel and return their results as a triple.
 *
 * @param op1 First operation
 * @param op2 Second operation
 * @param op3 Third operation
 * @return Triple of (result1, result2, result3)
 */
suspend fun <R1, R2, R3> parallelTriple(
    op1: suspend () -> R1,
    op2: suspend () -> R2,
    op3: suspend () -> R3
): Triple<R1, R2, R3> = coroutineScope {
    val deferred1 = async { op1() }
    val deferred2 = async { op2() }
    val deferred3 = async { op3() }
    Triple(deferred1.await(), deferred2.await(), deferred3.await())
}
