/*
 * Static helpers that turn map and list lookups, number parsing, casts and throwing calls into
 * Optional results instead of exceptions or nulls, plus encoding an image as Base64 PNG text.
 */
package com.dallavo.frigg.signapplet.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64OutputStream;

class F {

    static <A, B> Optional<B> get(Map<A, B> map, A key) {
        return Optional.ofNullable(map.get(key));
    }

    static Optional<Integer> parseInt(String x) {
        try {
            // Non-digits are stripped first, so "12px" gives 12 and "-5" gives 5; an empty result,
            // or more digits than an int holds, throws NumberFormatException, which gives empty.
            return Optional.of(x).map(t -> t.replaceAll("[^0-9]", "")).map(Integer::parseInt);
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }

    static <A> Optional<A> get(List<A> list, int x) {
        return (0 <= x) && (x < list.size()) ? Optional.of(list.get(x)) : Optional.empty();
    }

    static boolean isFilledWithZeroes(byte[] signedFinalDocHash) {
        // True when every byte is zero, found by comparing against a fresh zero array of the same
        // length.
        return Arrays.equals(new byte[signedFinalDocHash.length], signedFinalDocHash);
    }

    static <R> Optional<R> tryF(Supplier<R> supplier) {
        try {
            // A null result makes Optional.of throw inside the try, so it also ends as empty.
            return Optional.of(supplier.get());
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    static <R> Optional<R> tryFT(Throws<R> supplier) {
        try {
            return Optional.of(supplier.f());
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    static Optional<String> toBase64(BufferedImage image) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Closing the encoder in try-with-resources writes its last bytes before baos is read
            // below.
            try (Base64OutputStream os = new Base64OutputStream(baos, true)) {
                ImageIO.write(image, "png", os);
                os.flush();
            }
            return Optional.of(new String(baos.toByteArray()));
        } catch (IOException e) {
            return Optional.empty();
        }
    }
    
    static <T> Optional<T> cast(Class<T> t, Object x) {
        // Tests the runtime class of x, so an instance of a subclass passes; a null x throws.
        return t.isAssignableFrom(x.getClass())
            ? Optional.of((T) x)
            : Optional.empty()
        ;
    }

    interface Throws<R> {

        R f() throws Exception;
    }
}
