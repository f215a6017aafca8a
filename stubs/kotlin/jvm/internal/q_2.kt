// Stand-in: a holder whose field [a] is checked before a value is propagated.
package kotlin.jvm.internal

class q_2<T>(@JvmField val a: T?)
