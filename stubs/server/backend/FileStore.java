// The small working replacement of the app's SOAP web service, for runs and tests: its file web methods
// (GetCorpFreeSpace, UploadFileBlock, DownloadFileBlock, DeletFile, DeletFiles) on a folder per database and company.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

final class FileStore {
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	private static final BigDecimal MB = BigDecimal.valueOf(1024 * 1024);

	private final Backend backend;
	/** <files root>/<database>: one folder per company below it, the blocks of unfinished uploads in <link>.part/. */
	private final Path root;

	FileStore(Backend backend, Path root) {
		this.backend = backend;
		this.root = root;
	}

	String call(String method, Map<String, String> p) throws IOException, SQLException {
		try {
			return dispatch(method, p);
		} catch (IllegalArgumentException e) {
			return DataRequest.fail(e.getMessage());
		}
	}

	private String dispatch(String method, Map<String, String> p) throws IOException, SQLException {
		switch (method) {
		case "GetCorpFreeSpace":
			return freeSpace(p.get("Corp_ID"));
		case "UploadFileBlock":
			return uploadBlock(p.get("fileBytesArry"), p.get("fileBlockName"), number(p.get("totalBlock")),
					p.get("Corp_ID"));
		case "DownloadFileBlock":
			return downloadBlock(p.get("fileName"), p.get("Corp_ID"), number(p.get("BlockNum")),
					number(p.get("BlockSize")));
		case "DeletFile":
			return deleteFile(p.get("serverFileName"), p.get("Corp_ID"));
		case "DeletFiles":
			return deleteFiles(p.get("serverFileNames"), p.get("Corp_ID"));
		default:
			return DataRequest.fail("unknown web method " + method);
		}
	}

	/** The company's folder; made on demand. */
	Path folder(String corp) throws IOException {
		return Files.createDirectories(root.resolve(name(corp)));
	}

	/** Removes the whole folder of the database. */
	void clear() {
		if (!Files.exists(root))
			return;
		try (Stream<Path> all = Files.walk(root)) {
			all.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Data = a_corp.DiskSpace (MB) less the bytes stored for the company, in MB as a plain decimal. */
	private String freeSpace(String corp) throws IOException, SQLException {
		List<Map<String, String>> found = backend.rows("SELECT DiskSpace FROM a_corp WHERE Corp_ID = ?", corp);
		BigDecimal space;
		try {
			space = new BigDecimal(found.get(0).get("DiskSpace").trim());
		} catch (RuntimeException e) {
			return DataRequest.fail("企业尚未分配空间");
		}
		long used = 0;
		try (Stream<Path> all = Files.walk(folder(corp))) {
			for (Path f : (Iterable<Path>) all.filter(Files::isRegularFile)::iterator)
				used += Files.size(f);
		}
		BigDecimal free = space.subtract(BigDecimal.valueOf(used).divide(MB, 6, RoundingMode.UP));
		return DataRequest.ok(free.stripTrailingZeros().toPlainString());
	}

	/** Block i of <link>_<i>: kept apart until the last block (i = totalBlock-1) joins them all into <link>. */
	private String uploadBlock(String base64, String blockName, int totalBlock, String corp) throws IOException {
		int cut = blockName == null ? -1 : blockName.lastIndexOf('_');
		if (cut <= 0 || !blockName.substring(cut + 1).matches("[0-9]{1,9}"))
			return DataRequest.fail("文件块名称不合法");
		String link = name(blockName.substring(0, cut));
		int index = Integer.parseInt(blockName.substring(cut + 1));
		if (totalBlock <= 0 || index >= totalBlock)
			return DataRequest.fail("文件块序号不合法");
		byte[] bytes = Base64.getMimeDecoder().decode(base64 == null ? "" : base64);
		Path parts = Files.createDirectories(folder(corp).resolve(link + ".part"));
		Files.write(parts.resolve(String.valueOf(index)), bytes);
		if (index < totalBlock - 1)
			return DataRequest.ok(blockName);
		Path stored = folder(corp).resolve(link);
		try (OutputStream out = Files.newOutputStream(stored)) {
			for (int i = 0; i < totalBlock; i++) {
				Path part = parts.resolve(String.valueOf(i));
				if (!Files.isRegularFile(part)) {
					out.close();
					Files.delete(stored);
					return DataRequest.fail("文件块" + i + "未上传");
				}
				Files.copy(part, out);
			}
		}
		try (Stream<Path> all = Files.list(parts)) {
			for (Path part : (Iterable<Path>) all::iterator)
				Files.delete(part);
		}
		Files.delete(parts);
		return DataRequest.ok(link);
	}

	/** Data = base64 of bytes [BlockNum*BlockSize, +BlockSize) of the stored file, with BlockNum and TotalBlock. */
	private String downloadBlock(String link, String corp, int blockNum, int blockSize) throws IOException {
		Path stored = folder(corp).resolve(name(link));
		if (!Files.isRegularFile(stored))
			return DataRequest.fail("文件不存在.");
		long size = Files.size(stored);
		if (size == 0)
			return DataRequest.fail("文件内容为空.");
		if (blockSize <= 0)
			return DataRequest.fail("文件块大小不合法");
		long total = (size + blockSize - 1) / blockSize;
		if (blockNum < 0 || blockNum >= total)
			return DataRequest.fail("文件块不存在");
		long start = (long) blockNum * blockSize;
		byte[] bytes = new byte[(int) Math.min(blockSize, size - start)];
		try (RandomAccessFile f = new RandomAccessFile(stored.toFile(), "r")) {
			f.seek(start);
			f.readFully(bytes);
		}
		JsonObject o = new JsonObject();
		o.addProperty("Err", "false");
		o.addProperty("Data", Base64.getEncoder().encodeToString(bytes));
		o.addProperty("BlockNum", String.valueOf(blockNum));
		o.addProperty("TotalBlock", String.valueOf(total));
		return GSON.toJson(o);
	}

	private String deleteFile(String link, String corp) throws IOException {
		return Files.deleteIfExists(folder(corp).resolve(name(link))) ? DataRequest.ok("") : DataRequest.fail("文件已不存在");
	}

	/** Links joined by ","; an empty list and links already gone count as deleted. */
	private String deleteFiles(String links, String corp) throws IOException {
		for (String link : (links == null ? "" : links).split(","))
			if (!link.trim().isEmpty())
				Files.deleteIfExists(folder(corp).resolve(name(link.trim())));
		return DataRequest.ok("");
	}

	/** A name that stays one entry inside its folder. */
	private static String name(String s) {
		if (s == null || s.isEmpty() || s.equals(".") || s.equals("..") || s.endsWith(".part")
				|| s.matches("(?s).*[/\\\\\\x00].*"))
			throw new IllegalArgumentException("文件名不合法: " + s);
		return s;
	}

	private static int number(String s) {
		try {
			return Integer.parseInt(s == null ? "" : s.trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("不是整数: " + s);
		}
	}
}
