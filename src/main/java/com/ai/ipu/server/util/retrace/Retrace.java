/*
 * Translates stack traces back to the class and method names recorded in a ProGuard mapping file.
 * createRetrace copies the mapping stream once into a temporary file, which later calls read.
 * stackTrace uses ReTrace's standard line pattern, while stackTraceForNonstandard also matches
 * native-method frames and lock lines of ANR dumps. Each call builds a new ReTrace over the stored
 * file and returns its output as a string.
 */
package com.ai.ipu.server.util.retrace;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import proguard.retrace.ReTrace;

/**
 * 按ProGuard混淆映射还原堆栈
 */
public class Retrace {

    /**
     * ANR堆栈另外匹配本地方法行，保留 "(Native method)"，及锁信息行，如 "- locked <0x0a1b2c3d> (a a.b.c)"
     */
    private static final String NONSTANDARD_REGULAR_EXPRESSION = "(?:.*?\\bat\\s+%c\\.%m\\s*\\(Native method\\))|"
            + "(?:.*?<0x\\p{XDigit}+>\\s+\\(a\\s+%c\\).*)|" + ReTrace.REGULAR_EXPRESSION;

    /**
     * Temporary copy of the mapping. It is removed when the JVM exits.
     */
    private final File mappingFile;
    private final boolean verbose;

    private Retrace(File mappingFile, boolean verbose) {
        this.mappingFile = mappingFile;
        this.verbose = verbose;
    }

    /**
     * 读取混淆映射
     *
     * @param mapping 混淆映射（mapping.txt）
     * @param verbose 是否还原为完整的方法签名
     * @return 还原工具，映射为空时为null
     */
    public static Retrace createRetrace(InputStream mapping, boolean verbose) throws IOException {
        File mappingFile = File.createTempFile("mapping", ".txt");
        mappingFile.deleteOnExit();
        // Files.copy returns the number of bytes copied. An empty stream therefore deletes the
        // file and yields null, which callers have to check.
        if (Files.copy(mapping, mappingFile.toPath(), StandardCopyOption.REPLACE_EXISTING) == 0) {
            Files.delete(mappingFile.toPath());
            return null;
        }
        return new Retrace(mappingFile, verbose);
    }

    /**
     * 还原Java异常堆栈
     *
     * @param stackTrace 混淆的堆栈
     * @return 还原后的堆栈
     */
    public String stackTrace(String stackTrace) throws IOException {
        return retrace(ReTrace.REGULAR_EXPRESSION, stackTrace);
    }

    /**
     * 还原ANR堆栈，含线程头、锁信息及本地方法行
     *
     * @param stackTrace 混淆的堆栈
     * @return 还原后的堆栈
     */
    public String stackTraceForNonstandard(String stackTrace) throws IOException {
        return retrace(NONSTANDARD_REGULAR_EXPRESSION, stackTrace);
    }

    private String retrace(String regularExpression, String stackTrace) throws IOException {
        StringWriter out = new StringWriter();
        try (PrintWriter writer = new PrintWriter(out)) {
            // verbose, fixed in createRetrace, decides whether frames come back with full method
            // signatures.
            new ReTrace(regularExpression, ReTrace.REGULAR_EXPRESSION2, false, verbose, mappingFile)
                    .retrace(new LineNumberReader(new StringReader(stackTrace)), writer);
        }
        // Trailing whitespace is stripped, including the line break PrintWriter writes after the
        // last line, so the output ends where the input's last line does.
        return out.toString().stripTrailing();
    }
}
