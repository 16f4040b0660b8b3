/*
 * Cubic ease-out: returns start at time zero and start plus end at duration.
 */
package com.alnevio.fbepub.imagezoom.easing;

public class Cubic
{
    public static float easeOut(float time, float start, float end, float duration)
    {
    	float t = time/duration-1;
    	return (end*(t*t*t + 1) + start);
    }
}
