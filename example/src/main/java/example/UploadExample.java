/*
 * Builds a storage client whose trace id supplier returns a fresh random UUID on each call, then
 * sends one local file through a round trip: upload, an existence check by the returned sha1, a
 * download compared byte for byte with the file, and a final size query. The upload returns a
 * BinaryElement whose length and checksums are printed, and that element is what the download is
 * asked for.
 */
package example;

import com.jalrenor.storage.StorageClient;
import com.jalrenor.storage.StorageClientConfig;
import com.jalrenor.storage.StorageClientImpl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;

import org.jfrog.storage.binstore.ifc.model.BinaryElement;

import stubs.AccessStandIn;

/**
 * The caller's part: uploads the file named by the first argument to the service at the system
 * property storage.url, then checks it exists and downloads it back.
 */
public class UploadExample {

    public static void main(String[] args) throws IOException {
        StorageClient client = new StorageClientImpl(StorageClientConfig.builder()
                .accessClientProvider(new AccessStandIn())
                .traceIdSupplier(() -> UUID.randomUUID().toString())
                .build());
        // With no argument this throws ArrayIndexOutOfBoundsException before anything is uploaded.
        Path file = Path.of(args[0]);
        BinaryElement added;
        // The input stream is closed by try-with-resources as soon as addBinary returns, whether
        // it succeeds or throws.
        try (InputStream content = Files.newInputStream(file)) {
            added = client.addBinary(content, null);
        }
        System.out.printf("Uploaded %s: length %d, md5 %s, sha1 %s, sha256 %s%n",
                file, added.getLength(), added.getMd5(), added.getSha1(), added.getSha2());
        System.out.println("Exists: " + client.exists(added.getSha1()));
        try (InputStream downloaded = client.getBinary(added)) {
            // Both the download and the whole local file are read into memory, so this suits only
            // files that fit in the heap.
            System.out.println("Download matches: " + Arrays.equals(downloaded.readAllBytes(), Files.readAllBytes(file)));
        }
        System.out.println("Storage size: " + client.getStorageSize());
    }
}
