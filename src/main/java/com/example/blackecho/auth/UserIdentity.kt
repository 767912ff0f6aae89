package com.example.blackecho.auth

object UserIdentity {
    private val adjectives = listOf(
        "Neon", "Static", "Quantum", "Phantom", "Glitchy", "Shadow", "Binary", "Encrypted", "Silent", "Noisy",
        "Cosmic", "Chaotic", "Obscure", "Rogue", "Stealth", "Viral", "Parallel", "Arcane", "Fractal", "Sonic",
        "Ironic", "Electric", "Velvet", "Liquid", "Fragmented", "Encrypted", "Invisible", "Surreal", "Analog", "Digital"
    )

    private val nouns = listOf(
        "Raccoon", "Hyena", "Cobra", "Octopus", "Cipher", "Terminal", "Specter", "Packet", "Kernel", "Daemon",
        "Mirage", "Glitch", "Override", "Avatar", "Firewall", "Backdoor", "Phreak", "Phantom", "Syscall", "Pointer",
        "Buffer", "Opcode", "Trojan", "Sandbox"
    )

    /**
     * The same id always gives the same name; an empty id skips the loop and still gives one fixed
     * name.
     */
    fun funnyNameForUser(userId: String): String {
        // deterministic hash over the UTF-8 bytes -> stable name
        var h1 = 0x1234ABCD
        var h2 = 0x5678EF01
        userId.toByteArray(Charsets.UTF_8).forEachIndexed { i, b ->
            h1 = (h1 * 31 + b + i) xor (h2 ushr 3)
            h2 = h2 * 131 + b * 7 + i * 13
        }
        // Clearing the sign bit keeps h1 and h2 non-negative; h1 / 31 + h2 can still wrap past
        // Int.MAX_VALUE, so that index uses mod, which is never negative (% keeps the left sign).
        h1 = h1 and 0x7fffffff
        h2 = h2 and 0x7fffffff

        val adj1 = adjectives[(h1) % adjectives.size]
        val adj2 = adjectives[(h1 / 31 + h2).mod(adjectives.size)]
        val noun = nouns[(h1 / 131 + h2 / 17) % nouns.size]
        // Always three digits: if h1 xor h2 is 1234, then 1234 % 900 = 334, plus 100 gives 434.
        val suffix = ((h1 xor h2) % 900 + 100)
        return "${adj1}${adj2}${noun}-$suffix"
    }
}
