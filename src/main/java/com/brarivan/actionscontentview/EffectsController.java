package com.brarivan.actionscontentview;

/**
 * Effects a container applies while it slides.
 */
public class EffectsController {

    /**
     * One effect of a container.
     */
    public static class Effect {
    }
}
