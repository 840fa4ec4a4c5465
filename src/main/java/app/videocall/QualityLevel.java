/*
 * Three video quality grades, ordered from best to worst.
 */
package app.videocall;

public enum QualityLevel {
    Good,
    Average,
    Bad
}
