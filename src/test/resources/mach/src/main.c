int helper_add(int a, int b);

int compute(int x)
{
    int y = x * 3;
    if (y > 10)
        y = helper_add(y, x);
    return y;
}

int entry_point(int n)
{
    int sum = 0;
    for (int i = 0; i < n; i++)
        sum += compute(i);
    return sum;
}
