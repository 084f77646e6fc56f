__attribute__((section(".bugly_version"), used))
static const char version[] = "1.0.2";

int scale(int v)
{
    int r = v * 3;
    return r + 1;
}
