package seltevo.billing.common;

/**
 * IPv4 helpers; addresses are kept as unsigned 32-bit values in a long.
 */
public class IPUtils
{
	/**
	 * An IPv4 network: the address it was built from, its prefix length and mask, the network and
	 * broadcast-free host range.
	 */
	public static class Netv4
	{
		public long address;
		public short bitmask;
		public long netmask;
		public long network;
		public long broadcast;
		public long hostMin;
		public long hostMax;
	}

	/**
	 * "a.b.c.d" for an address held in the low 32 bits.
	 */
	public static String convertLongIpToString( long ip )
	{
		return new StringBuilder( 15 )
			.append( (ip >> 24) & 0xFF ).append( '.' )
			.append( (ip >> 16) & 0xFF ).append( '.' )
			.append( (ip >> 8) & 0xFF ).append( '.' )
			.append( ip & 0xFF )
			.toString();
	}

	/**
	 * The network of the given prefix length containing address. For prefixes up to /30 the hosts
	 * exclude the network and broadcast addresses; /31 and /32 use every address.
	 */
	public static Netv4 getNet( long address, short bitmask )
	{
		Netv4 net = new Netv4();
		net.address = address;
		net.bitmask = bitmask;
		net.netmask = bitmask <= 0 ? 0 : (0xFFFFFFFFL << (32 - bitmask)) & 0xFFFFFFFFL;
		net.network = address & net.netmask;
		net.broadcast = net.network | (~net.netmask & 0xFFFFFFFFL);
		if( bitmask >= 31 )
		{
			net.hostMin = net.network;
			net.hostMax = net.broadcast;
		}
		else
		{
			net.hostMin = net.network + 1;
			net.hostMax = net.broadcast - 1;
		}
		return net;
	}

	/**
	 * The first whole network of the given prefix length lying inside address1..address2, or null
	 * when none fits.
	 */
	public static Netv4 subnet( long address1, long address2, short bitmask )
	{
		long size = 1L << (32 - bitmask);
		// the first network boundary at or after address1
		long network = (address1 + size - 1) / size * size;
		if( network + size - 1 > address2 )
		{
			return null;
		}
		return getNet( network, bitmask );
	}
}
