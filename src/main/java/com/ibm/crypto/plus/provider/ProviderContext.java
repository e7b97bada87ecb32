package com.ibm.crypto.plus.provider;

// The provider's context, as IBMJCEPlusProvider hands it out.
final class ProviderContext
{
}
