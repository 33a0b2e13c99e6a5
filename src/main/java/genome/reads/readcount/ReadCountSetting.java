/*
 * Describes how one set of counts was made, as a value usable as a hash key: equals, hashCode and
 * toString all use the same four fields. The fields are public and mutable, so changing one after
 * the object is stored in a hash map or set leaves it under the old hash.
 */
package genome.reads.readcount;

import java.util.Objects;

import genome.reads.readcount.DownSampleType.COUNTER;
import genome.reads.readcount.DownSampleType.CountType;
import genome.reads.readcount.DownSampleType.DSTYPE;

/**
 * How the counts of a differential-expression run were made: mapper, counter, count type and
 * downsample type. Equal by value.
 */
public class ReadCountSetting {
	public String mapper;
	public COUNTER counter;
	public CountType ctype;
	public DSTYPE dstype;

	public ReadCountSetting(String mapper, COUNTER counter, CountType ctype, DSTYPE dstype)
	{
		this.mapper=mapper;
		this.counter=counter;
		this.ctype=ctype;
		this.dstype=dstype;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof ReadCountSetting)) return false;
		ReadCountSetting r=(ReadCountSetting)o;
		// Enum fields compare by identity; mapper must be non-null here, or equals throws.
		return mapper.equals(r.mapper)&&counter==r.counter&&ctype==r.ctype&&dstype==r.dstype;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(mapper, counter, ctype, dstype);
	}

	@Override
	public String toString()
	{
		return String.format("%s:%s:%s:%s", mapper, counter, ctype, dstype);
	}
}
