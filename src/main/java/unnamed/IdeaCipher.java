/*
 * Decrypts hex-encoded text with an IDEA-style block cipher. keyBytes stores a 16-byte key in the
 * shared field. decrypt then turns the hex string into bytes, runs crypt over 8-byte blocks and
 * trims the result. crypt expands the key into 52 16-bit subkeys and inverts that schedule for
 * decryption. It then passes each block through eight rounds of mulMod, 16-bit addition and XOR,
 * followed by an output transform. keyBytes must be called before decrypt; otherwise the null key
 * makes pad throw, which decrypt catches and turns into an empty string.
 */
package unnamed;

public final class IdeaCipher
{

	private byte[] key;

	/**
	 * Right-pads the string with '0' characters to 16 characters or cuts it to its first 16, e.g.
	 * "abc" becomes "abc0000000000000". getBytes uses the platform charset, so non-ASCII
	 * characters can give more than 16 bytes; crypt reads only the first 16.
	 */
	public final byte[] keyBytes( String key )
	{
		int length;
		if( ( length = key.length() ) < 16 )
		{
			for( int i = 0; i < 16 - length; i++ )
				key = key.concat( "0" );
		}
		else
			key = key.substring( 0, 16 );
		this.key = key.getBytes();
		return this.key;
	}

	public final String decrypt( String source )
	{
		String string = "";
		try
		{
			String pack = new String( crypt( key, hexToBytes( source.getBytes() ), false ) );
			// Drops the last six characters of the decrypted text. On any failure the exception is
			// printed and "" is returned; failures include an odd hex length, a non-hex digit or
			// fewer than six characters.
			int l = pack.length() - 6;
			return pack.substring( 0, l );
		}
		catch( Exception e )
		{
			e.printStackTrace();
			return string;
		}
	}

	private static int readWord( byte[] bytes, int i )
	{
		// The masks undo Java's byte sign extension, so the result is an unsigned big-endian word
		// from 0 to 65535.
		return( bytes[i] << 8 & 0xff00 ) + ( bytes[i + 1] & 0xff );
	}

	private static void writeWord( int val, byte[] bytes, int i )
	{
		bytes[i] = (byte)( val >>> 8 );
		bytes[i + 1] = (byte)val;
	}

	/**
	 * Multiplies modulo 65537 with 0 standing for 65536. For example, x=0 gives 65536·y ≡ −y,
	 * hence 65537 − y.
	 */
	private static int mulMod( int x, int y )
	{
		int r;
		if( x == 0 )
			r = 65537 - y;
		else if( y == 0 )
			r = 65537 - x;
		else
		{
			// x*y can exceed the int range, but the mask and >>> still recover its unsigned low
			// and high halves.
			int xy = x * y;
			int lo = xy & 0xffff;
			int hi = xy >>> 16;
			// Because 65536 ≡ −1 mod 65537, hi·65536 + lo ≡ lo − hi. A negative difference is
			// lifted by 65537, which after the final mask is the +1.
			r = lo - hi + ( lo < hi ? 1 : 0 );
		}
		return r & 0xffff;
	}

	private int[] expandKey( byte[] k )
	{
		int[] tmp = new int[52];
		if( k.length < 16 )
		{
			byte[] k2 = new byte[16];
			// Shorter keys are right-aligned in 16 zero bytes; for longer keys only the first 16
			// bytes are read.
			System.arraycopy( k, 0, k2, k2.length - k.length, k.length );
			k = k2;
		}
		for( int i = 0; i < 8; i++ )
			tmp[i] = readWord( k, i << 1 );
		// Each later word joins the low 7 bits of one earlier word with the high 9 bits of the
		// next. So each group of eight words is the previous 128-bit key rotated left by 25 bits;
		// group positions 6 and 7 reach back 14 or 15 words to wrap around.
		for( int j = 8; j < 52; j++ )
			if( ( j & 7 ) < 6 )
				tmp[j] = ( ( tmp[j - 7] & 0x7f ) << 9 | ( tmp[j - 6] >> 7 ) ) & 0xffff;
			else if( ( j & 7 ) == 6 )
				tmp[j] = ( ( tmp[j - 7] & 0x7f ) << 9 | ( tmp[j - 14] >> 7 ) ) & 0xffff;
			else
				tmp[j] = ( ( tmp[j - 15] & 0x7f ) << 9 | ( tmp[j - 14] >> 7 ) ) & 0xffff;
		return tmp;
	}

	/**
	 * Computes the inverse modulo 65537 with the extended Euclidean algorithm; 0 and 1 map to
	 * themselves. Example: x=2 gives z=32768 and t1=1, so the loop is skipped and 1−32768 masked
	 * gives 32769, and 2·32769 = 65538 ≡ 1.
	 */
	private static int mulInverse( int x )
	{
		if( x < 2 )
			return x;
		int y = 1;
		int z = 65537 / x;
		int t1 = 65537 % x;
		while( t1 != 1 )
		{
			int q = x / t1;
			x %= t1;
			y = y + z * q & 0xffff;
			if( x == 1 )
				return y;
			q = t1 / x;
			t1 %= x;
			z = z + y * q & 0xffff;
		}
		return 1 - z & 0xffff;
	}

	private static byte[] pad( byte[] src, int blockSize )
	{
		int srcLength = src.length;
		// Always adds between 1 and blockSize bytes, each holding that count, so an aligned input
		// gains a whole block: 16 bytes padded to 8 become 24.
		int byteNum = blockSize - srcLength % blockSize;
		byte[] dest = new byte[srcLength + byteNum];
		System.arraycopy( src, 0, dest, 0, srcLength );
		for( int i = srcLength; i < dest.length; i++ )
			dest[i] = (byte)byteNum;
		return dest;
	}

	private byte[] crypt( byte[] keyBytes, byte[] sourceBytes, boolean encrypt )
	{
		keyBytes = pad( keyBytes, 16 );
		sourceBytes = pad( sourceBytes, 8 );
		int l = sourceBytes.length;
		int blockNum = l / 8;
		byte[] destBytes = new byte[l];
		for( int i = 0; i < blockNum; i++ )
		{
			byte[] key = new byte[16];
			byte[] source = new byte[8];
			System.arraycopy( keyBytes, 0, key, 0, 16 );
			System.arraycopy( sourceBytes, i << 3, source, 0, 8 );
			byte[] dest = new byte[8];
			int[] subKeys;
			// the inverted (decryption) key schedule is always used
			int keyMode = 0;
			if( keyMode != 0 )
				subKeys = expandKey( key );
			else
			{
				// Builds the decryption schedule by writing from the end backwards. Multiplicative
				// keys are inverted, additive keys are negated mod 65536, and the two additive
				// keys are swapped in the seven inner groups. The MA-layer pairs are copied
				// unchanged.
				int[] eFullKeys = expandKey( key );
				subKeys = new int[52];
				int p2 = subKeys.length;
				int eKey = 0;
				int k1 = mulInverse( eFullKeys[eKey++] );
				int k2 = 0 - eFullKeys[eKey++] & 0xffff;
				int k3 = 0 - eFullKeys[eKey++] & 0xffff;
				int k4 = mulInverse( eFullKeys[eKey++] );
				subKeys[ --p2] = k4;
				subKeys[ --p2] = k3;
				subKeys[ --p2] = k2;
				subKeys[ --p2] = k1;
				for( int r = 1; r < 8; r++ )
				{
					int kt = eFullKeys[eKey++];
					subKeys[ --p2] = eFullKeys[eKey++];
					subKeys[ --p2] = kt;
					k1 = mulInverse( eFullKeys[eKey++] );
					k2 = 0 - eFullKeys[eKey++] & 0xffff;
					k3 = 0 - eFullKeys[eKey++] & 0xffff;
					k4 = mulInverse( eFullKeys[eKey++] );
					subKeys[ --p2] = k4;
					subKeys[ --p2] = k2;
					subKeys[ --p2] = k3;
					subKeys[ --p2] = k1;
				}
				int t1 = eFullKeys[eKey++];
				int t2 = eFullKeys[eKey++];
				subKeys[ --p2] = t2;
				subKeys[ --p2] = t1;
				k1 = mulInverse( eFullKeys[eKey++] );
				k2 = 0 - eFullKeys[eKey++] & 0xffff;
				k3 = 0 - eFullKeys[eKey++] & 0xffff;
				k4 = mulInverse( eFullKeys[eKey] );
				subKeys[ --p2] = k4;
				subKeys[ --p2] = k3;
				subKeys[ --p2] = k2;
				subKeys[ --p2] = k1;
			}
			byte[] srcblk = source;
			int[] keys = subKeys;
			int roffset = 0;
			int x1 = readWord( srcblk, 0 );
			int x2 = readWord( srcblk, 2 );
			int x3 = readWord( srcblk, 4 );
			int x4 = readWord( srcblk, 6 );
			// Each round mixes the four words with the next six subkeys. The last two assignments
			// swap the middle words, and the output transform undoes that swap by writing x3
			// before x2.
			for( int r = 8; r > 0; r-- )
			{
				x1 = mulMod( x1, keys[roffset++] );
				x2 += keys[roffset++];
				x2 &= 0xffff;
				x3 += keys[roffset++];
				x3 &= 0xffff;
				x4 = mulMod( x4, keys[roffset++] );
				int t1 = x1 ^ x3;
				int t2 = x2 ^ x4;
				t1 = mulMod( t1, keys[roffset++] );
				t2 += t1;
				t2 &= 0xffff;
				t2 = mulMod( t2, keys[roffset++] );
				t1 += t2;
				t1 &= 0xffff;
				x1 ^= t2;
				x4 ^= t1;
				int t3 = t2 ^ x3;
				int t4 = t1 ^ x2;
				x2 = t3;
				x3 = t4;
			}
			x1 = mulMod( x1, keys[roffset++] );
			// x3 and x2 are left unmasked because writeWord keeps only their low 16 bits.
			x3 += keys[roffset++];
			x2 += keys[roffset++];
			x4 = mulMod( x4, keys[roffset] );
			writeWord( x1, dest, 0 );
			writeWord( x3, dest, 2 );
			writeWord( x2, dest, 4 );
			writeWord( x4, dest, 6 );
			System.arraycopy( dest, 0, destBytes, i << 3, 8 );
		}
		return destBytes;
	}

	/**
	 * Turns pairs of ASCII hex digits into bytes, e.g. "ff" becomes -1. An odd length throws at
	 * once; a non-hex pair throws NumberFormatException.
	 */
	private static byte[] hexToBytes( byte[] bytes )
	{
		if( bytes.length % 2 != 0 )
			throw new IllegalArgumentException( "Length Not Double Num" );
		byte[] b = new byte[bytes.length / 2];
		for( int i = 0; i < bytes.length; i += 2 )
		{
			String item = new String( bytes, i, 2 );
			b[i / 2] = (byte)Integer.parseInt( item, 16 );
		}
		return b;
	}
}
