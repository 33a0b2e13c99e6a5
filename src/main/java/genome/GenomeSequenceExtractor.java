package genome;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;

/**
 * Reads bases of a genome FASTA through its samtools .fai index (chr, length, offset of the first
 * base, bases per line, bytes per line). Positions are 1-based, the end is exclusive, as in the
 * RegionVectors read from a GTF.
 */
public class GenomeSequenceExtractor {
	static class FaiEntry {
		long length, offset;
		int lineBases, lineBytes;
	}

	HashMap<String, FaiEntry> index = new HashMap<String, FaiEntry>();
	RandomAccessFile fasta;

	public GenomeSequenceExtractor(File fasta, File fai) {
		for (String line : FileUtils.getLines(fai)) {
			String[] sp = line.split("\t");
			if (sp.length < 5)
				throw new FRuntimeException("%s is no .fai index: %s", fai, line);
			FaiEntry e = new FaiEntry();
			e.length = Long.parseLong(sp[1]);
			e.offset = Long.parseLong(sp[2]);
			e.lineBases = Integer.parseInt(sp[3]);
			e.lineBytes = Integer.parseInt(sp[4]);
			index.put(sp[0], e);
		}
		try {
			this.fasta = new RandomAccessFile(fasta, "r");
		} catch (IOException e) {
			throw new FRuntimeException("cannot read genome %s: %s", fasta, e.getMessage());
		}
	}

	public boolean gotChr(String chr) {
		return index.containsKey(chr);
	}

	/**
	 * the upper-case bases start..end-1 (1-based) of chr
	 */
	public synchronized String getSequence(String chr, int start, int end) {
		FaiEntry e = index.get(chr);
		if (e == null || start < 1 || end - 1 > e.length || end < start)
			throw new FRuntimeException("region %s:%d-%d is not in the genome", chr, start, end);
		StringBuilder sb = new StringBuilder(end - start);
		try {
			long p = start - 1;
			fasta.seek(e.offset + p / e.lineBases * e.lineBytes + p % e.lineBases);
			byte[] buf = new byte[(int) Math.min((long) (end - start) * e.lineBytes / e.lineBases + e.lineBytes, 1 << 16)];
			while (sb.length() < end - start) {
				int n = fasta.read(buf);
				if (n < 0)
					break;
				for (int i = 0; i < n && sb.length() < end - start; i++)
					if (buf[i] != '\n' && buf[i] != '\r')
						sb.append((char) buf[i]);
			}
		} catch (IOException ex) {
			throw new FRuntimeException("cannot read %s:%d-%d: %s", chr, start, end, ex.getMessage());
		}
		return sb.toString().toUpperCase();
	}
}
