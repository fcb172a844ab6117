package io.moj.mobile.module.utility.android.common

/**
 * Least common multiple of all the numbers, so every one of them divides the result: [2, 3] gives
 * 6 and [2, 4] gives 4. An empty list gives 1. Zero and negative numbers are not allowed.
 */
fun Iterable<Int>.lcm(): Int = fold(1) { acc, n ->
    require(n > 0) { "lcm needs positive numbers, got $n" }
    acc / gcd(acc, n) * n
}

private tailrec fun gcd(a: Int, b: Int): Int = if (b == 0) a else gcd(b, a % b)
