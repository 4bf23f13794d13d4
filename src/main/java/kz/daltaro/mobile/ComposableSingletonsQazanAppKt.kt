@file:Suppress("UnusedReceiverParameter")

package kz.daltaro.mobile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.RowScope

/**
 * Each lambda is created once when this object initialises and then reused, so every read returns
 * the same instance. A stable slot argument lets Compose skip recomposing the receiving
 * composable. Inlining a capturing lambda instead would allocate a new one on each recomposition.
 */
internal object ComposableSingletonsQazanAppKt {
  internal val lambda1: @Composable () -> Unit = { Text("Офлайн") }

  internal val lambda2: @Composable () -> Unit = { Icon(Icons.Default.Refresh, "Обновить") }

  internal val lambda3: @Composable () -> Unit = { Text("Email") }

  internal val lambda4: @Composable () -> Unit = { Text("Пароль") }

  /**
   * The `RowScope` receiver means this fits only a slot that calls it inside a Row. Changing the
   * receiver type breaks every assignment to such a slot.
   */
  internal val lambda5: @Composable RowScope.() -> Unit = { Text("Войти") }

  internal val lambda6: @Composable () -> Unit = { Text("Поиск блюда") }

  internal val lambda7: @Composable RowScope.() -> Unit = { Text("Заказ") }

  internal val lambda8: @Composable RowScope.() -> Unit = { Text("Всё равно добавить") }

  internal val lambda9: @Composable RowScope.() -> Unit = { Text("Отмена") }

  internal val lambda10: @Composable () -> Unit = { Text("Позиция в стоп-листе") }

  internal val lambda11: @Composable RowScope.() -> Unit = { Text("Добавить") }

  internal val lambda12: @Composable RowScope.() -> Unit = { Text("Отмена") }

  /**
   * The `LazyItemScope` receiver means this can only run as the body of a lazy-list item, not as
   * an ordinary child composable.
   */
  internal val lambda13: @Composable LazyItemScope.() -> Unit = { Text("QR-предзаказы гостей",
      style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold) }

  internal val lambda14: @Composable LazyItemScope.() -> Unit = { EmptyState("Новых QR-предзаказов нет") }

  internal val lambda15: @Composable RowScope.() -> Unit = { Text("Принять") }

  internal val lambda16: @Composable RowScope.() -> Unit = { Text("Отклонить") }

  internal val lambda17: @Composable LazyItemScope.() -> Unit = { Text("Дозаказы",
      style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold) }

  internal val lambda18: @Composable RowScope.() -> Unit = { Text("Принять") }

  internal val lambda19: @Composable RowScope.() -> Unit = { Text("Отклонить") }

  internal val lambda20: @Composable RowScope.() -> Unit = { Text("Очистить") }

  internal val lambda21: @Composable () -> Unit = { Icon(Icons.Default.Close, "Закрыть заказ") }

  internal val lambda22: @Composable () -> Unit = { Icon(Icons.Default.Remove, "Уменьшить") }

  internal val lambda23: @Composable () -> Unit = { Icon(Icons.Default.Add, "Увеличить") }

  internal val lambda24: @Composable () -> Unit = { Icon(Icons.Default.Remove, "Минус") }

  internal val lambda25: @Composable () -> Unit = { Icon(Icons.Default.Add, "Плюс") }

  internal val lambda26: @Composable RowScope.() -> Unit = { Text("Сохранить черновик") }

  internal val lambda27: @Composable RowScope.() -> Unit = { Text("Наличные") }

  internal val lambda28: @Composable RowScope.() -> Unit = { Text("Карта") }

  internal val lambda29: @Composable RowScope.() -> Unit = { Text("Мобильный") }

  internal val lambda30: @Composable LazyItemScope.() -> Unit = { Text("Активные заказы",
      style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold) }

  internal val lambda31: @Composable LazyItemScope.() -> Unit = { EmptyState("Активных заказов нет") }

  internal val lambda32: @Composable RowScope.() -> Unit = { Text("Печать заказа") }

  internal val lambda33: @Composable RowScope.() -> Unit = { Text("Предв. счёт") }

  internal val lambda34: @Composable RowScope.() -> Unit = { Text("Готов") }

  internal val lambda35: @Composable RowScope.() -> Unit = { Text("Отменить") }

  internal val lambda36: @Composable RowScope.() -> Unit = { Text("Внесение") }

  internal val lambda37: @Composable RowScope.() -> Unit = { Text("Изъятие") }

  internal val lambda38: @Composable RowScope.() -> Unit = { Text("Возврат продажи") }

  /**
   * This is typed with a `ColumnScope` receiver, the receiver of Card's `content` parameter, so
   * `lambda39` can pass it straight through. The inner Column only adds the 16.dp padding.
   */
  internal val fiscalizationCardContent: @Composable ColumnScope.() -> Unit = {
        Column(modifier = Modifier.padding(16.dp)) {
          Text("Фискализация", fontWeight = FontWeight.Bold)
          Text("Продажи автоматически передаются в ККМ. При временной недоступности ОФД чек сохраняется в очереди дофискализации.")
        }
      }

  /**
   * The Card's content is this object's own `fiscalizationCardContent`, so this wrapper captures
   * nothing and stays a single shared instance.
   */
  internal val lambda39: @Composable LazyItemScope.() -> Unit = { Card(content = fiscalizationCardContent) }

  internal val lambda40: @Composable RowScope.() -> Unit = { Text("Подтвердить") }

  internal val lambda41: @Composable RowScope.() -> Unit = { Text("Отмена") }

  internal val lambda42: @Composable LazyItemScope.() -> Unit = { Text("Залы и столы", style = MaterialTheme.typography.headlineSmall,
      fontWeight = FontWeight.Bold)
      Text("Настройка схемы обслуживания выбранной торговой точки")
       }

  internal val lambda43: @Composable () -> Unit = { Text("Название") }

  internal val lambda44: @Composable RowScope.() -> Unit = { Text("Добавить зал") }

  internal val lambda45: @Composable () -> Unit = { Text("Название стола") }

  internal val lambda46: @Composable () -> Unit = { Text("Количество мест") }

  internal val lambda47: @Composable RowScope.() -> Unit = { Text("Добавить стол") }

  /**
   * The icon's contentDescription is null because the Text beside it already labels this row.
   * Giving the icon a description too would make accessibility services announce it twice.
   */
  internal val lambda48: @Composable RowScope.() -> Unit = { Icon(Icons.Default.Refresh, null)
      Spacer(Modifier.width(8.dp))
      Text("Синхронизировать") }

  internal val lambda49: @Composable () -> Unit = { Text("58 мм") }

  internal val lambda50: @Composable () -> Unit = { Text("80 мм") }

  internal val lambda51: @Composable RowScope.() -> Unit = { Text("Обновить") }

  internal val lambda52: @Composable RowScope.() -> Unit = { Text("Печать тестового чека") }

  internal val lambda53: @Composable RowScope.() -> Unit = { Icon(Icons.AutoMirrored.Filled.Logout, null)
      Spacer(Modifier.width(8.dp))
      Text("Выйти") }
}
