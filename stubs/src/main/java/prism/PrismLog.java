// Stand-in for the PRISM model checker: where it logs (the stand-in logs nothing).
package prism;

public abstract class PrismLog {
}
