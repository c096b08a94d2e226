import com.syratec.logging.ILogger;
import com.syratec.logging.annotation.AutoLog;
import com.syratec.logging.annotation.ClassAutoLog;
import com.syratec.logging.annotation.InjectClassLogger;

import java.util.ArrayList;
import java.util.List;

// A small basket, instrumented by the processor when javac compiles it with the library on its classpath.
@ClassAutoLog
public class Example {
    @InjectClassLogger
    private static final ILogger log = null;

    private final List<String> items = new ArrayList<>();

    public void add(String item, int count) {
        for (int i = 0; i < count; i++) {
            items.add(item);
        }
    }

    public int count() {
        return items.size();
    }

    // not under ClassAutoLog: only its AutoLog method is logged, in one line with its result
    static class Calculator {
        @AutoLog(unitaryInOut = true)
        int twice(int a) {
            return a * 2;
        }
    }

    public static void main(String[] args) {
        final Example basket = new Example();
        basket.add("apple", 3);
        basket.count();
        new Calculator().twice(21);
        log.info("items {}, compact <>, password []", basket.items, basket.items, "secret");
    }
}
