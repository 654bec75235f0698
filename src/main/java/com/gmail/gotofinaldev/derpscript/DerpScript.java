/*
 * Runs stack-based scripts: when the plugin is enabled, each .drp file in its data folder is read
 * line by line, each line is split on single spaces, and each token is either pushed as a value
 * onto one static stack or looked up as a named action that pops its operands and may push a
 * result. The actions cover stack handling, named variables, arithmetic that doubles as boolean
 * logic, printing, arrays and reflective method calls. The stack and the variables persist across
 * lines and files, so one script can leave values for the next. Operands are popped top first, so
 * the value pushed last becomes the left operand.
 */
package com.gmail.gotofinaldev.derpscript;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Deque;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.bukkit.plugin.java.JavaPlugin;

public class DerpScript extends JavaPlugin {

    /**
     * The head of the deque is the top of the stack: values are pushed with addFirst and taken
     * with pop and peek. Entries are wrapped in Optional because a ConcurrentLinkedDeque rejects
     * null elements, so an empty Optional stands for a null value.
     */
    static Deque<Optional<Object>> stack = new ConcurrentLinkedDeque<>();
    /**
     * Maps an exact token to the action it runs; interpretor pushes the action's result only when
     * it is present.
     */
    private static final Map<String, Supplier<Optional<Object>>> actions = new ConcurrentHashMap<>(4);
    /**
     * Named values for SAVE and LOAD. It starts with a space, which no token can contain because
     * lines are split on spaces, and with an empty string.
     */
    private static final Map<String, Object> vars = new ConcurrentHashMap<>(4);

    static {
        vars.put("space", " ");
        vars.put("empty", "");

        // Removes the top entry if there is one and never pushes anything back.
        actions.put("DEL", () -> stack.isEmpty() ? Optional.empty() :
                stack.pop().isPresent() ? Optional.empty() : Optional.empty());
        // Returns the top entry itself, so interpretor pushes it a second time; an empty top entry
        // is not duplicated because empty results are never pushed.
        actions.put("DUP", stack::peek);
        // Pops the element class name first, then the length, then that many elements. With the
        // script 1 2 2 long NEW_ARRAY the result is a Long array holding 2 then 1, because index 0
        // receives the topmost element.
        actions.put("NEW_ARRAY", () ->
                Optional.ofNullable(createArrayFromStacks(clazz(stack.pop().get().toString()), ((Number) stack.pop().get()).intValue(),
                        (obj) -> obj)));
        actions.put("SAVE", () -> {
            // The name is popped first and the value under it second, so a script writes the
            // value, then the name, then SAVE.
            vars.put(stack.pop().get().toString(), stack.pop().orElse(null));
            return Optional.empty();
        });
        // Pops the key as it stands, without toString, so a name that parsed as a number will not
        // match a key stored by SAVE. An unknown name pushes nothing.
        actions.put("LOAD", () -> Optional.ofNullable(vars.get(stack.pop().orElse(null))));
        actions.put("+", () -> {
            // operands[0] is the top entry and operands[1] the one below it.
            Object[] operands = {stack.pop().orElse(null), stack.pop().orElse(null)};
            // Two booleans give their OR. Two numbers add as a long unless either is floating
            // point, which makes the sum a double. Anything else concatenates top then below, with
            // a null written as the text null. For example, 1 2 + pushes 3, 1 2.5 + pushes 3.5,
            // and a b + pushes ba.
            return Optional.ofNullable(getType(operands[0]) == 8 && getType(operands[1]) == 8 ?
                    (((Boolean) operands[0]) || ((Boolean) operands[1])) :
                    getType(operands[0]) <= 2 && getType(operands[1]) <= 2 ?
                            ((getType(operands[0]) != 2) && (getType(operands[1]) != 2)) ?
                                    ((Number) operands[0]).longValue() + ((Number) operands[1]).longValue() :
                                    ((Number) operands[0]).doubleValue() + ((Number) operands[1]).doubleValue() :
                            (operands[0] == null ? null : operands[0].toString()) +
                                    (operands[1] == null ? null : operands[1].toString()));
        });
        actions.put("-", () -> {
            Object[] operands = {stack.pop().orElse(null), stack.pop().orElse(null)};
            // Booleans give top AND NOT below. Otherwise both operands are cast to Number and the
            // result is top minus below, as a long unless either side is floating point, so 10 3 -
            // pushes -7.
            return Optional.ofNullable(getType(operands[0]) == 8 && getType(operands[1]) == 8 ?
                    (((Boolean) operands[0]) && !((Boolean) operands[1])) :
                    ((getType(operands[0]) != 2) && (getType(operands[1]) != 2)) ?
                            ((Number) operands[0]).longValue() - ((Number) operands[1]).longValue() :
                            ((Number) operands[0]).doubleValue() - ((Number) operands[1]).doubleValue());
        });
        actions.put("*", () -> {
            Object[] operands = {stack.pop().orElse(null), stack.pop().orElse(null)};
            // Booleans give their AND; numbers multiply as a long unless either is floating point.
            return Optional.ofNullable(getType(operands[0]) == 8 && getType(operands[1]) == 8 ?
                    (((Boolean) operands[0]) && ((Boolean) operands[1])) :
                    ((getType(operands[0]) != 2) && (getType(operands[1]) != 2)) ?
                            ((Number) operands[0]).longValue() * ((Number) operands[1]).longValue() :
                            ((Number) operands[0]).doubleValue() * ((Number) operands[1]).doubleValue());
        });
        actions.put("/", () -> {
            Object[] operands = {stack.pop().orElse(null), stack.pop().orElse(null)};
            // Booleans give their XOR. Otherwise the top is divided by the entry below it, so 2 10
            // / pushes 5. Long division truncates and throws ArithmeticException on a zero
            // divisor, while double division yields infinity or NaN.
            return Optional.ofNullable(getType(operands[0]) == 8 && getType(operands[1]) == 8 ?
                    (((Boolean) operands[0]) ^ ((Boolean) operands[1])) :
                    ((getType(operands[0]) != 2) && (getType(operands[1]) != 2)) ?
                            ((Number) operands[0]).longValue() / ((Number) operands[1]).longValue() :
                            ((Number) operands[0]).doubleValue() / ((Number) operands[1]).doubleValue());
        });
        actions.put("print", () -> {
            // An empty entry prints as null, since orElse supplies null to the string
            // concatenation.
            System.out.println(stack.isEmpty() ? "[Error][Print] <stack is empty>" :
                    "[Print] " + (stack.peek().orElse(null)));
            // The printed entry is then removed, and nothing is pushed.
            return stack.isEmpty() ? Optional.empty() : stack.pop().isPresent() ? Optional.empty() : Optional.empty();
        });
        // Expects, from the top down: the parameter count, a Class#method string, that many
        // parameter types, the target object (an empty entry for a static method), then that many
        // argument values. With World Hello java.lang.String java.lang.String#concat 1 invoke it
        // calls Hello.concat(World) and pushes HelloWorld. Types and values are both read top
        // first, so the last one pushed becomes the first parameter.
        actions.put("invoke", () -> {
            try {
                int paramNum = ((Number) stack.pop().get()).intValue();
                // data[0] is the class name for clazz and data[1] the method name.
                String[] data = stack.pop().get().toString().split("#");
                // Type entries that are already Class objects, such as those from int.CLASS
                // tokens, are kept; text is resolved through clazz.
                Class<?>[] classes =
                        (Class<?>[]) createArrayFromStacks(Class.class, paramNum, (obj) -> obj instanceof Class ? obj :
                                clazz(obj.toString()));
                Object obj = stack.pop().orElse(null);
                // Argument values pass through toObject with Object as the target, so only class
                // values change, to their wrappers; numbers keep the Long or Double form the stack
                // holds.
                Object params = createArrayFromStacks(Object.class, paramNum, (param) -> param);
                // getDeclaredMethod finds only methods declared by that class itself, matched by
                // exact parameter types.
                Method method = clazz(data[0]).getDeclaredMethod(data[1], classes);
                // Method.invoke is itself called reflectively, with params as the whole argument
                // array, and its failures reach the catch below.
                Object returned = Method.class.getDeclaredMethod("invoke", Object.class, Object[].class).invoke(method, obj, params);
                // The result is normalised like script values: integral numbers become long,
                // floating point becomes double, text becomes a String and chars stay as they are.
                // Any other value is pushed unless the method is declared void, in which case
                // nothing is pushed.
                return Optional.ofNullable(getType(returned) == 1 ? ((Number) returned).longValue() :
                        getType(returned) == 2 ? ((Number) returned).doubleValue() :
                                getType(returned) == 4 ? returned.toString() :
                                        getType(returned) == 3 ? returned :
                                                ((method.getReturnType() == null || method.getReturnType().equals(Void.class)
                                                        || method.getReturnType().equals(void.class)) ? null : returned));
            } catch (Exception e) {
                // Any lookup or reflective failure escapes as an unchecked exception, which ends
                // the running file inside run.
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Pops size entries into a new array whose index 0 is the topmost entry. Each entry is
     * converted with toObject for the element class and then passed through func. Primitive
     * element classes are swapped for their wrappers first, so a request for int yields an Integer
     * array. A negative size throws from Array.newInstance.
     */
    public static <T> Object createArrayFromStacks(Class<?> clazz, int size, Function<Object, Object> func) {
        clazz = clazz.equals(long.class) ? Long.class : clazz.equals(int.class) ? Integer.class :
                clazz.equals(short.class) ? Short.class : clazz.equals(byte.class) ? Byte.class :
                        clazz.equals(float.class) ? Float.class : clazz.equals(double.class) ? Double.class :
                                clazz.equals(char.class) ? Character.class : clazz;
        Object array = Array.newInstance(clazz, size);
        for(int i = 0; i < Array.getLength(array); i++) {
            Array.set(array, i, func.apply(toObject(stack.pop().orElse(null), clazz)));
        }
        return array;
    }

    /**
     * For example, toObject(3.7, Integer.class) returns 3, and toObject(int.class, Object.class)
     * returns Integer.class.
     */
    public static Object toObject(Object primitive, Class<?> target) {
        // An empty entry stays null. Number targets narrow the value and require a Number. A Class
        // target, as for invoke's parameter types, keeps a class value; otherwise int.class or
        // int[].class is swapped for its wrapper class. Everything else passes through unchanged.
        return primitive == null ? null : target.equals(Long.class) ? ((Number) primitive).longValue() :
                target.equals(Integer.class) ? ((Number) primitive).intValue() :
                        target.equals(Short.class) ? ((Number) primitive).shortValue() :
                                target.equals(Byte.class) ? ((Number) primitive).byteValue() :
                                        target.equals(Float.class) ? ((Number) primitive).floatValue() :
                                                target.equals(Double.class) ? ((Number) primitive).doubleValue() :
                                target.equals(Class.class) ? primitive :
                                primitive.equals(long.class) ? Long.class :
                                        primitive.equals(int.class) ? Integer.class :
                                                primitive.equals(short.class) ? Short.class :
                                                        primitive.equals(byte.class) ? Byte.class :
                                                                primitive.equals(float.class) ? Float.class :
                                                                        primitive.equals(double.class) ? Double.class :
                                                                                primitive.equals(char.class) ? Character.class :
                                                        primitive.equals(long[].class) ? Long[].class :
                                                                primitive.equals(int[].class) ? Integer[].class :
                                                                        primitive.equals(short[].class) ? Short[].class :
                                                                                primitive.equals(byte[].class) ? Byte[].class :
                                                                                        primitive.equals(float[].class) ? Float[].class :
                                                                                                primitive.equals(double[].class) ? Double[].class :
                                                                                                        primitive.equals(char[].class) ? Character[].class : primitive;
    }

    /**
     * Resolves a type name. Any .class text is removed, and the names double, float, long, int,
     * short, byte, char and void match in any letter case. Every other name goes to Class.forName,
     * so int.class gives int.class and java.lang.String gives the String class. A failed lookup is
     * rethrown unchecked.
     */
    public static Class<?> clazz(String str) {
        try {
            str = str.replace(".class", "");
            return (str.equalsIgnoreCase("double") ? double.class :
                    str.equalsIgnoreCase("float") ? float.class :
                            str.equalsIgnoreCase("long") ? long.class :
                                    str.equalsIgnoreCase("int") ? int.class :
                                            str.equalsIgnoreCase("short") ? short.class :
                                                    str.equalsIgnoreCase("byte") ? byte.class :
                                                            str.equalsIgnoreCase("char") ? char.class :
                                                                    str.equalsIgnoreCase("void") ? void.class : Class.forName(str));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onEnable() {
        // listFiles returns null when the data folder does not exist or cannot be listed, which
        // becomes an empty array here. Each matching file then runs in turn, in the unsorted order
        // listFiles gives, against the same static stack and variables.
        Arrays.stream(Optional.ofNullable(getDataFolder().listFiles((file) -> file.getName().endsWith(".drp"))).orElse(new File[0]))
                .map(File::toPath)
                .forEach(DerpScript::run);
    }

    /**
     * Reads the file as UTF-8 and feeds each kept line to interpretor. Lines starting with //#,
     * also after a byte order mark, are comments, and a line holding only the mark is dropped; the
     * mark is stripped before splitting. Splitting on one space means two spaces in a row yield an
     * empty token, which pushes an empty entry, while split drops trailing spaces. Any exception
     * ends the rest of the file silently and leaves the stack as it was at that point.
     */
    public static void run(Path path) {
        try (Stream<String> lines = Files.lines(path, Charset.forName("UTF-8"))) {
            lines
                    .filter((str) -> !str.startsWith("//#") && !str.startsWith("\uFEFF//#") && !str.equals("\uFEFF"))
                    .map((str) -> (str.startsWith("\uFEFF") ? str.substring(1) : str).split(" "))
                    .forEach(DerpScript::interpretor);
        } catch (Exception ignored) {
        }
    }

    public static void interpretor(String... tokens) {
        Arrays.stream(tokens)
                .forEach((token) -> {
                    // A blank token pushes an empty entry, which is the script's way of writing
                    // null.
                    if (token.trim().isEmpty()) {
                        stack.addFirst(Optional.empty());
                        return;
                    }
                    // A leading backslash skips the action lookup, so \print pushes the text
                    // print. The assignment inside the condition strips the backslash even when
                    // nothing follows it, so a lone backslash looks up the empty token, finds no
                    // action and pushes an empty string.
                    Supplier<Optional<Object>> action;
                    // escaped tokens and tokens without a matching action are pushed as values
                    if (token.startsWith("\\") && !(token = token.substring(1).trim()).isEmpty() ||
                            (action = actions.get(token)) == null) {
                        try {
                            // A run of digits only becomes a Long, and anything else is tried as a
                            // double, so -5 and 1.5 become Double values and an escaped number is
                            // still a number. A digit run too large for a long makes parseLong
                            // throw, which sends it to the catch below as text.
                            stack.addFirst(Optional.ofNullable(token.trim().matches("[\\d]+") ? Long.parseLong(token) :
                                    Double.parseDouble(token)));
                        } catch (NumberFormatException e) {
                            // Text that is not a number becomes a Boolean or a primitive class
                            // only for the exact spellings tested here; anything else is pushed as
                            // the string itself.
                            stack.addFirst(Optional.ofNullable(token.equals("TRUE") ? Boolean.TRUE :
                                    token.equals("FALSE") ? Boolean.FALSE :
                                            token.equals("int.CLASS") ? int.class :
                                                    token.equals("short.CLASS") ? short.class :
                                                            token.equals("byte.class") ? byte.class :
                                                                    token.equals("long.CLASS") ? long.class :
                                                                            token.equals("char.CLASS") ? char.class :
                                                                                    token.equals("float.CLASS") ? float.class :
                                                                                            token.equals("double.CLASS") ? double.class :
                                                                                                    token.equals("boolean.CLASS") ? boolean.class :
                                                                                                            token));
                        }
                    } else {
                        // Runs the action, which pops its own operands; an empty result pushes
                        // nothing.
                        Optional<Object> stackEntry = action.get();
                        if (stackEntry.isPresent()) {
                            stack.addFirst(stackEntry);
                        }
                    }
                });
    }

    // 1 integral, 2 floating point, 3 char, 4 text, 5 null, 6 other object, 7 array, 8 boolean
    public static byte getType(Object value) {
        // Checks integral types first, then Boolean, floating point, CharSequence, Character, null
        // and arrays. So getType(3L) is 1, getType(2.5) is 2, getType("a") is 4 and getType(new
        // int[0]) is 7. The + action treats codes up to 2 as numbers.
        return (byte) ((!(value instanceof Long) && !(value instanceof Integer) && !(value instanceof Short) && !(value instanceof Byte)) ?
                (value instanceof Boolean ? 8 :
                        (!(value instanceof Float) && !(value instanceof Double)) ?
                                (value instanceof CharSequence ? 4 :
                                        (value instanceof Character ? 3 :
                                                (value == null ? 5 :
                                                        (value.getClass().isArray() ? 7 : 6)))) : 2) : 1);
    }
}
