// Stand-in for BlurView (not served by Maven Central): only the members this app calls.
package eightbitlab.com.blurview;

/**
 * How a BlurView blurs.
 */
public interface BlurAlgorithm {
}
