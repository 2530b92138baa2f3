/*
 * Names the two standard streams: standard error and standard output.
 */
package unnamed;

public enum StdStream {
    Stderr,
    Stdout
}
