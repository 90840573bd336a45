/**
 * Holds one branch's phase count, rate and probability; compare treats branches as equal when
 * phase counts match and rates agree after scaling by 10000 and rounding.
 */
public class branch {
	public Integer phases;
	public Double lambda;
	public Double prob;
	private long rndFactor = (int)10E3;
	public Boolean compare(branch other) {
		if (!(this.phases.equals(other.phases))) {
			System.out.println("Match failed: Phases = "+this.phases+", other :"+other.phases);
			return false;
		}
		Long sSource = Math.round(this.lambda*rndFactor);
		Long sTarget = Math.round(other.lambda*rndFactor);
		if (!sSource.equals(sTarget))
				return false;
		return true;
	}
}
