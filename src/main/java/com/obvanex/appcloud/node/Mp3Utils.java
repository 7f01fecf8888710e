/*
 * Prepares MP3 files for cutting. stripTags writes a copy with any leading ID3v2 tag and trailing
 * 128-byte ID3v1 tag removed, and returns the path ending in "001". readFrameSizes walks the frame
 * headers from byte 0 and computes each frame's byte length. cutSegment sums those lengths to copy
 * a range of frames into a file named regionId.mp3 and then deletes its source. Frame sizes should
 * come from the same tag-free file that is cut, because offsets are counted from its start.
 */
package com.obvanex.appcloud.node;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public final class Mp3Utils {
	/**
	 * Each frame starts with a 4-byte header.
	 */
	static final int FRAME_HEADER_LENGTH = 4;
	/**
	 * Indexed by the 2-bit sample-rate field; the last entry, 0, marks the reserved value, which
	 * readFrameSizes rejects.
	 */
	static final int SAMPLE_RATE_CODE[] = { 44100, 48000, 32000, 0 };
	/**
	 * MPEG-1 Layer III bitrates in kbit/s, indexed by the 4-bit bitrate field; both 0 entries are
	 * rejected by readFrameSizes.
	 */
	static final int BITRATE_CODE[] = { 0, 32, 40, 48, 56, 64, 80, 96, 112,
			128, 160, 192, 224, 256, 320, 0 };

	/**
	 * 去除文件开头的ID3v2标签和末尾128字节的ID3v1标签
	 * 
	 * @param filePath
	 * @return
	 * @throws IOException
	 */
	public static String stripTags(Context context, String filePath)
			throws IOException {
		// Files outside external storage are first copied into the cache directory, and the temp
		// and output files are then created beside that copy.
		if (!filePath.startsWith(Environment.getExternalStorageDirectory()
				.getAbsolutePath())) {
			File cacheFile = new File(filePath);
			File newCache = new File(CacheDirUtils.getDir(context,
					CacheDirUtils.DIR_CACHE)
					+ File.separator + cacheFile.getName());

			FileStore.copy(cacheFile, newCache);
			filePath = newCache.getPath();

		}

		File inputFile = new File(filePath);
		// Suffix "01" marks the temp file, which is deleted at the end; suffix "001" marks the
		// returned output.
		File tempFile = new File(filePath + "01");
		File outputFile = new File(filePath + "001");
		RandomAccessFile inputRandFile = new RandomAccessFile(inputFile, "rw");

		FileOutputStream out = new FileOutputStream(tempFile);

		String tagStr = "ID3";
		byte[] tagStartBytes = new byte[3];
		inputRandFile.read(tagStartBytes);
		tagStr = new String(tagStartBytes);

		if (tagStr.equals("ID3")) {
			/*
			 * The ID3v2 tag size is stored at offset 6 in four bytes, of
			 * which only the lower 7 bits of each are used.
			 */
			inputRandFile.seek(6);
			byte bytes[] = new byte[4];

			inputRandFile.read(bytes);
			// The size uses 7 bits per byte: bytes 00 00 02 01 give (2<<7)+1 = 257, and adding the
			// 10-byte header makes copying start at offset 267.
			int tagSize = ((bytes[0] & 0x7f) << 21) + ((bytes[1] & 0x7f) << 14)
					+ ((bytes[2] & 0x7f) << 7) + ((bytes[3] & 0x7f));
			// the 10-byte tag header is not included in the size
			tagSize = tagSize + 10;

			int size = 0;
			int len = 4096;
			byte[] data = new byte[len];
			
			inputRandFile.seek(tagSize);

			while (size != -1) {
				size = inputRandFile.read(data);
				if (size == -1) {
					break;
				}
				out.write(data, 0, size);
			}
			out.close();
			inputRandFile.close();

		} else {
			/* No Tag */
			int size = 0;
			int len = 4096;
			byte bytes[] = new byte[len];
			inputRandFile.seek(0);
			while (size != -1) {
				size = inputRandFile.read(bytes);
				if (size == -1) {
					break;
				}
				out.write(bytes, 0, size);
			}
			out.close();
			inputRandFile.close();
		}

		RandomAccessFile outputRandFile = new RandomAccessFile(tempFile, "rw");
		FileOutputStream outFile;
		boolean haveTag = false;
		byte[] bytes = new byte[3];
		long size = outputRandFile.length();
		// 指向（file.length-128）位置，读128个字节，到file.length
		outputRandFile.seek(size - 128);
		outputRandFile.read(bytes);
		if (new String(bytes).equals("TAG")) {
			// 当读取到“TAG”返回真
			haveTag = true;
		}
		// 如果haveTag为false，直接复制源文件
		if (!haveTag) {
			outFile = new FileOutputStream(outputFile);
			outputRandFile.seek(0);
			int len = 4096;
			byte[] data = new byte[len];
			int count = 0;
			while ((count = (outputRandFile.read(data))) != -1) {
				outFile.write(data, 0, count);
			}
		} else {
			// 指向（file.length-128）位置，也就是"TAG"开始的位置，获取byte数据，舍去最后128个字节
			outFile = new FileOutputStream(outputFile);
			outputRandFile.seek(0);
			// Everything except the last 128 bytes is read into a single buffer and written in one
			// call.
			bytes = new byte[(int) (outputRandFile.length() - 128)];
			outputRandFile.read(bytes);
			outFile.write(bytes);
		}

		outputRandFile.close();
		outFile.close();

		// 删除多余的文件
		if (tempFile.exists()) {
			// Only the temp file is removed; the input file and any cache copy remain.
			tempFile.delete();
		}
		return outputFile.getAbsolutePath();
	}

	/**
	 * 切割语音解析
	 * 
	 * @param fileName
	 * @return
	 */
	public static List<Integer> readFrameSizes(String fileName) {

		File f = new File(fileName);

		// null is returned, not a partial list, on open failure, read failure or an invalid
		// header.
		List<Integer> frames = new ArrayList();
		RandomAccessFile ins;
		try {
			ins = new RandomAccessFile(f, "rw");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}

		byte header[] = new byte[FRAME_HEADER_LENGTH];
		int bitrate = 0;
		int sampleRate = 0;
		int padding = 0;
		int length = 0;

		int total = 0;
		// Each pass reads the header at the running offset; the loop ends once the offset reaches
		// or passes the file length.
		while (total < f.length()) {
			try {
				ins.seek(total);
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				ins.read(header);
			} catch (IOException e) {
				e.printStackTrace();
				FileStore.close(ins);
				return null;
			}
			// Only the third header byte is examined: bits 7-4 give the bitrate index, bits 3-2
			// the sample-rate index and bit 1 the padding flag.
			int bitrateCode = (header[2] >> 4) & 0x0F;
			bitrate = BITRATE_CODE[bitrateCode] * 1000;

			int sampleRateCode = (header[2] >> 2) & 0x03;
			sampleRate = SAMPLE_RATE_CODE[sampleRateCode];

			padding = (header[2] >> 1) & 0x01;

			// Invalid to have 0kbit/s bitrate or reserved sample rate field.
			if (bitrate == 0 || sampleRate == 0) {
				FileStore.close(ins);
				return null;
			}

			// Integer division: 128 kbit/s at 44100 Hz gives 144*128000/44100 = 417, or 418 with
			// padding.
			length = (144 * bitrate / sampleRate + padding);
			frames.add(length);
			total += length;
		}
		FileStore.close(ins);
		return frames;
	}

	/**
	 * 切割文件
	 * 
	 * @param filePath
	 * @param regionId
	 * @param frameSizes
	 * @param begin
	 * @param end
	 * @return
	 * @throws IOException
	 */
	public static String cutSegment(Context context, String filePath,
			String regionId, List<Integer> frameSizes, double begin, double end)
			throws IOException {
		File audioFile = new File(filePath);
		String newSegPath = CacheDirUtils.getDir(context,CacheDirUtils.DIR_RING);
		new File(newSegPath).mkdirs();

		String retPath = null;
		// 范围无效则不切割
		int startFrame = (int) begin;
		int endFrame = (int) end;
		// For an invalid range the source file is still deleted and null is returned.
		if (endFrame < startFrame || startFrame < 0 || endFrame < 0
				|| endFrame > frameSizes.size()) {
			retPath = null;
			if (audioFile.exists()) {
				audioFile.delete();
			}
			return retPath;
		}
		long startSize = 0;
		long endSize = 0;

		// With sizes [417,418,417], begin 1 and end 3, startSize is 417 and endSize 1252, so 835
		// bytes are copied from offset 417.
		for (int i = 0; i < startFrame; i++) {

			startSize += frameSizes.get(i);
		}

		for (int j = 0; j < endFrame; j++) {
			endSize += frameSizes.get(j);
		}

		RandomAccessFile inputRandFile = new RandomAccessFile(audioFile, "rw");

		inputRandFile.seek(startSize);

		File segmentFile = null;
		// An existing file for the same regionId is overwritten.
		segmentFile = new File(newSegPath + File.separator + regionId + ".mp3");
		// 写入新字节
		FileOutputStream out = new FileOutputStream(segmentFile);
		// Equal start and end frames produce an empty segment file.
		byte[] data = new byte[(int) (endSize - startSize)];
		try {
			inputRandFile.read(data);
			out.write(data);
		} finally {
			inputRandFile.close();
			out.close();
		}

		retPath = segmentFile.getAbsolutePath();

		// The source is deleted once the segment is written, so each input can be cut only once.
		if (audioFile.exists()) {
			audioFile.delete();
		}

		return retPath;
	}
}
