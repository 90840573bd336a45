// Stand-in for the PRISM model checker: the log that drops everything.
package prism;

public class PrismDevNullLog extends PrismLog {
}
