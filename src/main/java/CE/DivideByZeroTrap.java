/*
 * Any call to equals ends in an ArithmeticException from integer division by zero.
 */
package CE;

final class DivideByZeroTrap {

	public final boolean equals(Object obj) {
		System.out.println(1 / 0);
		return false;
	}

}
