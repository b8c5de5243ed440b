// Stand-in for DataFixerUpper's com.mojang.datafixers.DataFixer (the host, not rebuilt): only what CalnoTix calls.
package com.mojang.datafixers;

public interface DataFixer {
}
