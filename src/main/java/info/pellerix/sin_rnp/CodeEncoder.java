/*
 * Turns a string of up to 13 digits into a letter code padded with random letters. Two random
 * lowercase letters pick an offset, each digit then picks a letter from the table row for its
 * position, and two more random letters close the code. lector_qr applies it to the identity
 * number before passing it to leer_pdf.
 */
package info.pellerix.sin_rnp;

public class CodeEncoder {

    /**
     * Concatenates the decimal char codes and parses the result, so "a" gives 97 and "ab" gives
     * 9798; seven letters give 21 digits, which exceed the long range and throw
     * NumberFormatException.
     */
    public static long toNumericLong(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            sb.append((int) s.charAt(i));
        }
        return Long.parseLong(sb.toString());
    }

    public String encodeText(String s){

        // One row per digit position, so s may have at most 13 characters. Each row's second half
        // repeats its first ten letters, which makes an index of digit + offset (0 to 18) act like
        // (digit + offset) mod 10.
        String[][] c = new String[13][];
        c[0] = new String[] {"b","d","f","i","k","y","m","v","r","g","b","d","f","i","k","y","m","v","r","g"};
        c[1] = new String[] {"a","c","e","h","j","z","n","w","q","l","a","c","e","h","j","z","n","w","q","l"};
        c[2] = new String[] {"r","m","y","b","v","g","f","k","i","d","r","m","y","b","v","g","f","k","i","d"};
        c[3] = new String[] {"q","n","z","a","x","l","e","j","h","c","q","n","z","a","x","l","e","j","h","c"};
        c[4] = new String[] {"g","m","k","b","d","v","r","i","y","f","g","m","k","b","d","v","r","i","y","f"};
        c[5] = new String[] {"l","n","j","a","c","z","q","h","t","e","l","n","j","a","c","z","q","h","t","e"};
        c[6] = new String[] {"d","f","v","r","m","k","i","b","g","y","d","f","v","r","m","k","i","b","g","y"};
        c[7] = new String[] {"c","e","x","q","n","j","h","a","l","z","c","e","x","q","n","j","h","a","l","z"};
        c[8] = new String[] {"k","v","r","a","n","d","e","h","s","c","k","v","r","a","n","d","e","h","s","c"};
        c[9] = new String[] {"j","o","l","d","e","i","z","r","g","h","j","o","l","d","e","i","z","r","g","h"};
        c[10] = new String[] {"d","n","a","u","r","g","b","o","z","e","d","n","a","u","r","g","b","o","z","e"};
        c[11] = new String[] {"h","k","m","r","i","n","e","s","a","c","h","k","m","r","i","n","e","s","a","c"};
        c[12] = new String[] {"t","a","y","o","c","e","w","l","p","z","t","a","y","o","c","e","w","l","p","z"};

        // A random char from 'a' (97) to 'z' (122).
        String firstLetter = String.valueOf((char) (Math.random()*26+toNumericLong("a")));
        String secondLetter = String.valueOf((char) (Math.random()*26+toNumericLong("a")));
        // For example 'c' (99) and 'd' (100) give 199 % 10 = 9.
        int offset = (int)(toNumericLong(firstLetter)+toNumericLong(secondLetter)) % 10;
        String encoded = firstLetter + secondLetter ;
        for(int x = 0; x < s.length(); x++)
        {
            // primer nivel de encrptacion
            String[] matriz = c[x];
            // Each character must be a digit or parseInt throws NumberFormatException. With offset
            // 9, a leading '0' takes c[0][9] = "g" and a leading '3' takes c[0][12] = "f", the
            // same as c[0][2].
            encoded += matriz[Integer.parseInt(s.substring(x, x+1)) + offset];
        }
        String thirdLetter = String.valueOf((char) (Math.random()*26+toNumericLong("a")));
        String fourthLetter = String.valueOf((char) (Math.random()*26+toNumericLong("a")));
        // The result is s.length() + 4 characters long, and the random letters make repeated calls
        // differ for the same input.
        encoded = encoded + thirdLetter + fourthLetter;
        return encoded;
    }
}
