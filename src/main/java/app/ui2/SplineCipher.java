package app.ui2;

import app.events.Callback;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * keyGenerator is null for instances made with the no-argument constructor, so xorStream needs the
 * keyed constructor.
 */
public class SplineCipher
{
	/**
	 * Each char is fed as two bytes, high byte first, so the whole 16-bit value is hashed. The
	 * constructor reads the first five ints of the digest.
	 */
	private static int[] keyToInts(String key)
	{
		Sha1Builder bld = new Sha1Builder();
		
		for(int i = 0, len = key.length();
				i < len;
				i++)
		{
			char h = key.charAt(i);
			
			bld.add((byte)(h >> 8));
			bld.add((byte)(h));
		}
		
		return bld.digest();
	}
	
	////////////////////////////////////////////////////////////////////////////
	
	private KeyGenerator keyGenerator;
	
	public SplineCipher(String key)
	{
		KeyGenerator keygen;
		int[] ints;
		
		ints = keyToInts(key);
		
		keygen = new KeyGenerator(ints[0] ^ ints[1] ^ ints[2]);
		
		// initial garble
		for(int ff = 0, si = (ints[3] ^ ints[4]) & 0xFFFF;
				ff < si;
				ff++)
			keygen.nextInt();
		
		keygen.prime();
		
		keyGenerator = keygen;
	}
	
	public final void xorStream(InputStream is, final OutputStream os, Callback callback) throws IOException
	{
		// XOR every byte with the next byte of the generator's key stream
		
		KeyGenerator keygen = keyGenerator;
		// Because XOR is its own inverse, passing the output through again from the same stream
		// start gives back the input.
		keygen.restart();
		
		int index = keygen.nextInt(),
				rotate = 0;
		
		byte[] buf = new byte[0x10000];
		int remn;
		// read returns -1 at end of stream. With a non-empty buffer it never returns 0.
		while((remn = is.read(buf)) > 0)
		{
			for(int ff = 0; ff < remn; ff++)
			{
				// Each int supplies four key bytes, lowest byte first: rotate goes 0, 8, 16, 24,
				// then a new int is drawn. The position carries across buffer refills.
				buf[ff] ^= (byte) (index >> rotate);
				
				rotate += 8;
				if(rotate >= 32)
				{
					index = keygen.nextInt();
					rotate = 0;
				}
			}
			
			os.write(buf, 0, remn);
			
			// The callback is optional and receives the number of bytes processed per buffer.
			if(callback != null)
				callback.addToGauge(remn);
		}
	}
	
	public SplineCipher()
	{
	}
	
	/**
	 * Resize a matrix using bicubic spline interpolation.
	 * 
	 * @param arr input matrix
	 * @param a2 dimension of arr (number of rows)
	 * @param b2 dimension of arr (number of columns)
	 * @param a1 (target dimension) number of rows
	 * @param b1 (target dimension) number of columns
	 * @return the resized matrix
	 */
	public static float[][] interpolateGrid(float[][] arr, int a2, int b2, int a1, int b1)
	{
		// Rows are resized first into a2 x b1, then columns into a1 x b1. A source size below 2
		// makes computeSpline throw, and a target size of 1 gives t = 0/0 (NaN). Samples are
		// spread over 0..1; for example, b1 = 5 gives 0, 0.25, 0.5, 0.75 and 1.
		int k = Math.max(b2, b1),
				l = Math.max(a2, a1);
		float[][] intermediate = new float[a2][b1],
				retval = new float[a1][b1];
		
		// Sized for the largest dimension so that both passes reuse them; only the first n entries
		// count.
		float[]
				x = new float[Math.max(k, l)],
				y = new float[Math.max(k, l)];
		
		// inner first
		for(int b = 0; b < a2; b++)
		{
			for(int a = 0; a < b2; a++)
			{
				x[a] = (float) a / (b2 - 1);
				y[a] = arr[b][a];
			}
			
			float[] spline = computeSpline(x, y, b2, 0,
					0f, 0, 0f);
			
			for(int a = 0; a < b1; a++)
			{
				float t = (float) a / (b1 - 1);
				
				intermediate[b][a] = evalSpline(spline, t);
			}
		}
		
		// now outer targets with all intermediates
		for(int a = 0; a < b1; a++)
		{
			for(int b = 0; b < a2; b++)
			{
				x[b] = (float) b / (a2 - 1);
				y[b] = intermediate[b][a];
			}
			
			float[] spline = computeSpline(x, y, a2, 0,
					0f, 0, 0f);
			
			for(int b = 0; b < a1; b++)
			{
				float t = (float) b / (a1 - 1);
				
				retval[b][a] = evalSpline(spline, t);
			}
		}
		
		return retval;
	}
	
	/**
	 * Solves for the slope at each knot and returns a packed spline. Inputs are copied and sorted
	 * by x, and x values must differ, since each row divides by their gaps. start_type is handled
	 * only for 0 and 2; other values leave row 0 at zero.
	 */
	public static float[] computeSpline(float[] x, float[] y, int n,
			int start_type, float start_value,
			int end_type, float end_value)
	{
		float sub[], main[], sup[], consts[], deriv[];
		
		if(n < 2)
			throw new IllegalArgumentException();
		else
		{
			x = copyArray(x);
			y = copyArray(y);
			
			sub = new float[n];
			main = new float[n];
			sup = new float[n];
			consts = new float[n];
		}
		
		// two points only: force both end conditions to type 2
		if(2 == n)
		{
			start_type = 2;
			end_type = 2;
		}
		
		heapSortPair(x, y, n);
		
		// correct starting conditions
		finished:
		{
			switch(start_type)
			{
				case 0:
					sub[0] = 0f;
					main[0] = 1f;
					sup[0] = 1f;
					// Type 0: the two end slopes add up to twice the chord slope. Type 2: 2*d0 +
					// d1 = 3*slope, which makes the second derivative zero at the start.
					consts[0] = (2f * (y[1]-y[0])) / (x[1]-x[0]);
					break finished;
				case 2:
					sub[0] = 0f;
					main[0] = 2f;
					sup[0] = 1f;
					consts[0] = 
							((3f *(y[1]-y[0]))/(x[1]-x[0])) - (0f*(x[1]-x[0]));
					break finished;
			}
		}
		
		// correct ending conditions
		switch(end_type)
		{
			default:
				break;
			
			case 0:
				sub[n-1] = 1f;
				main[n-1] = 1f;
				sup[n-1] = 0f;
				consts[n-1] = 
						(2*(y[n-1]-y[n-2])) / (x[n-1]-x[n-2]);
				break;
				
			case 1:
				// Fixes the slope at the last knot to 0.
				sub[n-1] = 0f;
				main[n-1] = 1f;
				sup[n-1] = 0f;
				consts[n-1] = 0f;
				break;
				
			case 2:
				sub[n-1] = 1f;
				main[n-1] = 2f;
				sup[n-1] = 0f;
				consts[n-1] = 
						((3*(y[n-1]-y[n-2]))/(x[n-1]-x[n-2]))
						+ (0*(x[n-1]-x[n-2]));
				break;
		}
		
		// construct tridiagonal system
		for(int k=1; k<=(n-2); k++)
		{
			// Row k makes the second derivative continuous at knot k. The right gap weights the
			// left slope, and the left gap weights the right slope.
			sub[k] = x[k+1]-x[k];
			main[k] = 2f * (x[k+1] - x[k-1]);
			sup[k] = x[k]-x[k-1];
			consts[k] = (3f*(y[k]-y[k-1]))/(x[k]-x[k-1])*(x[k+1]-x[k])
					+ (3f*(y[k+1]-y[k]))/(x[k+1]-x[k])*(x[k]-x[k-1]);
		}
		deriv = solveTridiagonal(sub, main, sup, consts, n);
		
		// pack together in output
		return packSpline(x, y, deriv, n);
	}
	
	/**
	 * Convert a set of points and derivatives into a packed spline.
	 * <p>
	 * SPLINE FORMAT:<br/>
	 * <tt> 0</tt>: total length<br/>
	 * <tt> 1</tt>: 3 (spline marker)<br/>
	 * <tt> 2</tt>: n<br/>
	 * <tt> 3 .. n+2</tt>: x[0] .. x[n-1]<br/>
	 * <tt>n+3+k*4 .. n+3+k*4+3</tt>: coefficients of segment k
	 * (constant, linear, square, cube)<br/>
	 * 
	 * @return the packed spline
	 */
	public static float[] packSpline(float[] x, float[] y, float[] deriv, int n)
	{
		if(n < 2)
			throw new IllegalArgumentException();
		
		x = copyArray(x);
		y = copyArray(y);
		deriv = copyArray(deriv);
		
		float ret[];
		
		// Sorting all three arrays together keeps each slope with its knot.
		heapSortTriple(x, y, deriv, n);
		
		// allocate
		ret = new float[(n + 3 + (n - 1) * 4)];
		
		// insert header
		ret[0] = ret.length;
		ret[1] = 3;
		ret[2] = n;
		
		// insert body
		System.arraycopy(x, 0, ret, 0 + 3, n);
		// Example with n = 4: the knots sit at 3..6, segment 0 at 7..10 and segment 2 at 15..18,
		// for a total length of 19.
		for(int k=0; k < n-1; k++)
		{
			final float d = x[k+1]-x[k];
			final float m = d*d;
			final float l = d*m;
			
			ret[n+3+k*4] = y[k];
			ret[n+3+k*4+1] = deriv[k];
			// c2 and c3 make the cubic reach y[k+1] with slope deriv[k+1] at offset d. c0 and c1
			// fix the value and slope at offset 0.
			ret[n+3+k*4+2] = (3*(y[k+1]-y[k])-2*deriv[k]*d-deriv[k+1]*d)/m;
			ret[n+3+k*4+3] = (2*(y[k]-y[k+1])+deriv[k]*d+deriv[k+1]*d)/l;
		}
		
		return ret;
	}
	
	/**
	 * A binary search finds the last knot below d. Values at or below x[0] use segment 0, and
	 * values above x[n-1] use the last segment, both extrapolated. For example, with knots 0,1,2,3
	 * and d = 1.5, segment 1 is used with sub = 0.5.
	 */
	public static float evalSpline(float[] sp, float d)
	{
		int n, flo, fhi;
		float sub;
		
		// verify spline
		if((int)sp[1] != 3)
			throw new IllegalArgumentException();
		
		n = (int)sp[2];
		flo = 3;
		fhi = 3+n-2 + 1;
		
		// conditions:
		// element at hi is not less than search term
		// element at lo is less than search term
		while(flo != fhi - 1)
		{
			int ftst = (flo + fhi) / 2;
			float itst = sp[ftst];
			
			if(itst >= d)
				fhi = ftst;
			else
				flo = ftst;
		}
		
		// get real index
		sub = d-sp[flo];
		
		final float c0 = sp[n+3+4*(flo-3)+0],
			c1 = sp[n+3+4*(flo-3)+1],
			c2 = sp[n+3+4*(flo-3)+2],
			c3 = sp[n+3+4*(flo-3)+3];
		
		return c0+sub*(c1+sub*(c2+sub*c3));
	}
	
	//////////////////////////////////////////////////////////////////////////
	
	protected static void heapSortPair(float[] x, float[] y, int n)
	{
		int k;
		
		// test ascending or descending order
		{
			boolean ascending = true;
			boolean descending = true;
			
			for(k = 1; k < n; k++)
			{
				ascending &= x[k] > x[k-1];
				descending &= x[k] < x[k-1];
			}
			
			if(ascending)
				// sort done
				return;
			else if(descending)
			{
				// make ascending; sort done
				for(k = 0; 
						k < n && (n - 1 - k) > k;
						k++)
				{
					float t = x[k];
					x[k] = x[n - 1 - k];
					x[n - 1 - k] = t;
					
					t = y[k];
					y[k] = y[n - 1 - k];
					y[n - 1 - k] = t;
				}
				return;
			}
			else if(n == 1)
			{
				// trivial sort
				return;
			}
		}
		
		// find heap
		k = 2; // 1-based index
		do
		{
			// insert element
			int m = k; // 1-based index
			// Sift-up on 1-based position m, which maps to slot m-1, with the parent at m/2.
			while(m != 1)
			{
				int tmp = m / 2; // 1-based
				if(x[tmp-1] >= x[m-1])
					break;
				else // need swap
				{
					float xt, yt;
					
					xt = x[tmp-1];
					x[tmp-1] = x[m-1];
					x[m-1] = xt;
					yt = y[tmp-1];
					y[tmp-1] = y[m-1];
					y[m-1] = yt;
					
					// new position
					m = tmp;
				}
			}
		} while(k++ < n);
		
		// heapsort result to array
		k = n-1; // 0-based index
		do
		{
			// swap first and last
			float xt, yt;
			
			xt = x[k];
			x[k] = x[0];
			x[0] = xt;
			
			yt = y[k];
			y[k] = y[0];
			y[0] = yt;
			
			// rebalance tree
			{
				int m, tmp; // 1-based
				m = 1;
				do
				{
					tmp = m * 2; // left, 1-based
					// After the swap, the heap holds slots 0..k-1, so child tmp exists only while
					// tmp <= k, and the right child only while tmp < k.
					if(tmp > k)
						// went past end of heap
						break;
					
					tmp = tmp < k && x[tmp] > x[tmp-1] // 1-based
						? tmp+1 : tmp;
					
					// smaller than following?
					if(x[m-1] < x[tmp-1]) // 1-based
					{
						xt = x[tmp-1];
						x[tmp-1] = x[m-1];
						x[m-1] = xt;
						
						yt = y[tmp-1];
						y[tmp-1] = y[m-1];
						y[m-1] = yt;
						
						m = tmp;
					}
					else
						// rebalance done
						break;
				} while(true);				
			}
		} while(k-- > 0);
	}
	
	/**
	 * Same as heapSortPair, with z moved alongside x and y.
	 */
	protected static void heapSortTriple(float[] x, float[] y, float[] z, int n)
	{
		int k;
		
		// test ascending or descending order
		{
			boolean ascending = true;
			boolean descending = true;
			
			for(k = 1; k < n; k++)
			{
				ascending &= x[k] > x[k-1];
				descending &= x[k] < x[k-1];
			}
			
			if(ascending)
				// sort done
				return;
			else if(descending)
			{
				// make ascending; sort done
				for(k = 0; 
						k < n && (n - 1 - k) > k;
						k++)
				{
					float t = x[k];
					x[k] = x[n - 1 - k];
					x[n - 1 - k] = t;
					
					t = y[k];
					y[k] = y[n - 1 - k];
					y[n - 1 - k] = t;
					
					t = z[k];
					z[k] = z[n - 1 - k];
					z[n - 1 - k] = t;
				}
				return;
			}
			else if(n == 1)
			{
				// trivial sort
				return;
			}
		}
		
		// find heap
		k = 2; // 1-based index
		do
		{
			// insert element
			int m = k; // 1-based index
			while(m != 1)
			{
				int tmp = m / 2; // 1-based
				if(x[tmp-1] >= x[m-1])
					break;
				else // need swap
				{
					float xt, yt, zt;
					
					xt = x[tmp-1];
					x[tmp-1] = x[m-1];
					x[m-1] = xt;
					yt = y[tmp-1];
					y[tmp-1] = y[m-1];
					y[m-1] = yt;
					zt = z[tmp-1];
					z[tmp-1] = z[m-1];
					z[m-1] = zt;
					
					// new position
					m = tmp;
				}
			}
		} while(k++ < n);
		
		// heapsort result to array
		k = n-1; // 0-based index
		do
		{
			// swap first and last
			float xt, yt, zt;
			
			xt = x[k];
			x[k] = x[0];
			x[0] = xt;
			
			yt = y[k];
			y[k] = y[0];
			y[0] = yt;
			
			zt = z[k];
			z[k] = z[0];
			z[0] = zt;
			
			// rebalance tree
			{
				int m, tmp; // 1-based
				m = 1;
				do
				{
					tmp = m * 2; // left, 1-based
					if(tmp > k)
						// went past end of heap
						break;
					
					tmp = tmp < k && x[tmp] > x[tmp-1] // 1-based
						? tmp+1 : tmp;
					
					// smaller than following?
					if(x[m-1] < x[tmp-1]) // 1-based
					{
						xt = x[tmp-1];
						x[tmp-1] = x[m-1];
						x[m-1] = xt;
						
						yt = y[tmp-1];
						y[tmp-1] = y[m-1];
						y[m-1] = yt;
						
						zt = z[tmp-1];
						z[tmp-1] = z[m-1];
						z[m-1] = zt;
						
						m = tmp;
					}
					else
						// rebalance done
						break;
				} while(true);				
			}
		} while(k-- > 0);
	}
	
	/**
	 * Thomas algorithm without pivoting: it assumes nonzero pivots in main. A float division by
	 * zero yields Infinity or NaN rather than throwing. The inputs are copied, so the caller's
	 * arrays are left unchanged.
	 */
	protected static float[] solveTridiagonal(float[] sub, float[] main, float[] sup, float[] consts, int n) 
	{
		sub = copyArray(sub);
		main = copyArray(main);
		sup = copyArray(sup);
		consts = copyArray(consts);
		
		float scratch;
		float[] result = new float[n];
		
		// Thomas algorithm: forward elimination, then back substitution
		sub[0]=0;
		sup[n-1]=0;
		for (int k = 1; k <= n-1; k++)
		{
			scratch = sub[k]/main[k-1];
			main[k] = main[k]-scratch*sup[k-1];
			consts[k] = consts[k]-scratch*consts[k-1];
		}
		
		result[n-1] = consts[n-1]/main[n-1];
		for(int k = n-1-1; k >= 0; --k)
			result[k] = (consts[k]-sup[k]*result[k+1])/main[k];
		
		return result;
	}
	
	//////////////////////////////////////////////////////////////////////////
	
	protected static float[] copyArray(float[] array)
	{
		float[] retval = new float[array.length];
		System.arraycopy(array, 0, retval, 0, array.length);
		return retval;
	}
}
