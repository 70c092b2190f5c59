// Example program: calls strlen, qsort (with a Java comparator callback) and getenv
// from the C library through the library. Run with: mvn -q process-classes exec:exec@example

import com.jniwrapper.Callback;
import com.jniwrapper.Char;
import com.jniwrapper.ExternalStringPointer;
import com.jniwrapper.Function;
import com.jniwrapper.Int32;
import com.jniwrapper.LongInt;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.PrimitiveArray;

public class Example {
    /** A C string: a Char array holding the characters and a terminating 0. */
    static PrimitiveArray cString(String s) {
        // The extra element holds the terminating 0, so "HOME" takes 5 elements.
        PrimitiveArray array = new PrimitiveArray(Char.class, s.length() + 1);
        for (int i = 0; i < s.length(); i++) {
            ((Char) array.getElement(i)).setValue(s.charAt(i));
        }
        ((Char) array.getElement(s.length())).setValue((char) 0);
        return array;
    }

    public static void main(String[] args) {
        LongInt length = new LongInt();
        // strlen's result is read into a LongInt, sized as the platform's C long; the 19-character
        // text prints 19.
        Function.call("libc.so.6", "strlen", length,
                new Parameter[]{new Pointer(cString("Hello, native world"))});
        System.out.println("strlen: " + length.getValue());

        int[] values = {5, 3, 9, 1, 7};
        PrimitiveArray arr = new PrimitiveArray(Int32.class, values.length);
        for (int i = 0; i < values.length; i++) {
            ((Int32) arr.getElement(i)).setValue(values[i]);
        }
        // qsort hands the callback the addresses of two elements; callback() reads both Int32
        // values and stores Integer.compare's negative, zero or positive result as the return
        // value.
        Callback cmp = new Callback(new Parameter[]{new Pointer(new Int32()), new Pointer(new Int32())},
                new Int32()) {
            public void callback() {
                int a = ((Int32) ((Pointer) getParameters()[0]).getReferencedObject()).getValue();
                int b = ((Int32) ((Pointer) getParameters()[1]).getReferencedObject()).getValue();
                ((Int32) getReturnValue()).setValue(Integer.compare(a, b));
            }
        };
        // The arguments are the array's address, 5 elements and 4 bytes each, matching Int32's
        // length. The null return value stands for qsort's void. The sorted values are then read
        // from arr, giving "qsort: 1 3 5 7 9".
        Function.call("libc.so.6", "qsort", null,
                new Parameter[]{new Pointer(arr), new LongInt(values.length), new LongInt(4), cmp});
        StringBuilder sorted = new StringBuilder("qsort:");
        for (int i = 0; i < values.length; i++) {
            sorted.append(' ').append(((Int32) arr.getElement(i)).getValue());
        }
        System.out.println(sorted);
        // Runs only after qsort has returned, since qsort calls cmp throughout the call.
        cmp.dispose();

        ExternalStringPointer home = new ExternalStringPointer(false);
        Function.call("libc.so.6", "getenv", home, new Parameter[]{new Pointer(cString("HOME"))});
        // Prints the string that getenv's returned pointer refers to.
        System.out.println("HOME: " + home.readString());
    }
}
