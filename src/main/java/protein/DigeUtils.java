package protein;

public class DigeUtils {
	/**
	 * the amino acids after which trypsin cuts
	 */
	public static final String TRYPTIC_SITES = "KR";
}
