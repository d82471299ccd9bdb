/*
 * Stand-in for the SMS payment service that unlocks each level. It sends no message and answers
 * unpaid; only a test may set paid.
 */
public class Verifier {
    static boolean paid = false;

    public static boolean verify(String number, int count) {
        return paid;
    }
}
