package com.brarivan.actionscontentview;

import android.view.animation.Animation;

/**
 * Controls a container's touch handling and the effects it applies while sliding.
 */
public interface ContainerController {

    /**
     * Returns the array of effects.
     *
     * @return Structure of Effect class.
     */
    EffectsController.Effect[] getEffects();

    /**
     * Checks if events are ignored.
     *
     * @return true if events are ignored by the view, false otherwise.
     */
    boolean isIgnoringTouchEvents();

    /**
     * Sets the ignoring of touch events.
     *
     * @param ignoreEvents if set to true, events will be ignored, otherwise handled correctly.
     */
    void setIgnoreTouchEvents(boolean ignoreEvents);

    /**
     * Sets the effects from the given {@link android.view.animation.Animation Animation}.
     *
     * @param interpolator the animation to use.
     */
    void setEffects(Animation interpolator);

    /**
     * Sets the effects from the given value.
     *
     * @param interpolatorType value determining which effects to use.
     */
    void setEffects(int interpolatorType);
}
