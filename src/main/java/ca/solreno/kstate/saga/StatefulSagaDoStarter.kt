package ca.solreno.kstate.saga

/**
 * DSL starter that enables `first.do_("step")` and `then.do_("step")` syntax.
 */
class StatefulSagaDoStarter<C : Any, R, S>(
    @PublishedApi internal val builder: StatefulSagaBuilder<C, R, S>,
    private val isFirst: Boolean
) {

    /**
     * Begins a step definition with the given name.
     */
    fun do_(name: String): StatefulSagaStepWithBuilder<C, R, S> =
        StatefulSagaStepWithBuilder(builder, TypedValue.fromString(name))

    /**
     * Calls a named step.
     */
    fun call(name: String): StatefulSagaStepWithBuilder<C, R, S> =
        StatefulSagaStepWithBuilder(builder, TypedValue.fromString(name))

    /**
     * Calls a step by enum value.
     */
    inline fun <reified E : Enum<E>> call(step: E): StatefulSagaStepWithBuilder<C, R, S> {
        // The reified type lets the enum's class be captured at the call site, so the step keeps
        // its enum type alongside the constant.
        return StatefulSagaStepWithBuilder(builder, TypedValue.EnumValue(step, E::class))
    }
}
