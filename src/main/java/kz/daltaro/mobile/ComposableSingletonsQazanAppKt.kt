/*
 * Holds ready-made Compose content lambdas for the app's Russian-language labels, icons, list
 * headers and one info card. Each lambda is created once, when the object is first accessed, and
 * can then be handed to Material slots without building a new lambda on every recomposition. The
 * receiver type of each value matches the slot it is typed for. Button content gets RowScope,
 * lazy-list item content gets LazyItemScope, and plain label, title or icon slots get no receiver.
 * These receivers are never read inside the bodies, so the file-level suppression keeps the
 * unused-receiver warning quiet.
 */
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
 * Every member is a val with no parameters, so any dynamic text has to be built elsewhere and
 * cannot be added here.
 */
internal object ComposableSingletonsQazanAppKt {
  internal val offlineLabel: @Composable () -> Unit = { Text("Офлайн") }

  internal val refreshIcon: @Composable () -> Unit = { Icon(Icons.Default.Refresh, "Обновить") }

  internal val emailLabel: @Composable () -> Unit = { Text("Email") }

  internal val passwordLabel: @Composable () -> Unit = { Text("Пароль") }

  /**
   * The RowScope receiver makes this fit a Material button's `content` parameter, which is typed
   * `RowScope.() -> Unit`.
   */
  internal val loginButtonText: @Composable RowScope.() -> Unit = { Text("Войти") }

  internal val searchLabel: @Composable () -> Unit = { Text("Поиск блюда") }

  internal val orderButtonText: @Composable RowScope.() -> Unit = { Text("Заказ") }

  internal val addAnywayButtonText: @Composable RowScope.() -> Unit = { Text("Всё равно добавить") }

  /**
   * This and the other "Отмена" lambdas are separate vals with identical bodies, so changing one
   * label does not change the others.
   */
  internal val stopListCancelButtonText: @Composable RowScope.() -> Unit = { Text("Отмена") }

  internal val stopListDialogTitle: @Composable () -> Unit = { Text("Позиция в стоп-листе") }

  internal val addModifiersButtonText: @Composable RowScope.() -> Unit = { Text("Добавить") }

  internal val modifiersCancelButtonText: @Composable RowScope.() -> Unit = { Text("Отмена") }

  /**
   * The LazyItemScope receiver lets this be passed directly as the content of a lazy-list `item`.
   */
  internal val preordersHeader: @Composable LazyItemScope.() -> Unit = { Text("QR-предзаказы гостей",
      style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold) }

  /**
   * This delegates to EmptyState with a fixed message, so the empty text for this list can only be
   * changed here.
   */
  internal val preordersEmptyState: @Composable LazyItemScope.() -> Unit = { EmptyState("Новых QR-предзаказов нет") }

  internal val acceptPreorderButtonText: @Composable RowScope.() -> Unit = { Text("Принять") }

  internal val rejectPreorderButtonText: @Composable RowScope.() -> Unit = { Text("Отклонить") }

  internal val additionsHeader: @Composable LazyItemScope.() -> Unit = { Text("Дозаказы",
      style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold) }

  /**
   * This matches the preorder accept label, but it is a distinct instance, so the two screens can
   * diverge.
   */
  internal val acceptAdditionButtonText: @Composable RowScope.() -> Unit = { Text("Принять") }

  internal val rejectAdditionButtonText: @Composable RowScope.() -> Unit = { Text("Отклонить") }

  internal val clearOrderButtonText: @Composable RowScope.() -> Unit = { Text("Очистить") }

  /**
   * This uses the same Close glyph as other icons but carries its own content description for
   * accessibility.
   */
  internal val closeOrderIcon: @Composable () -> Unit = { Icon(Icons.Default.Close, "Закрыть заказ") }

  internal val decreaseLineIcon: @Composable () -> Unit = { Icon(Icons.Default.Remove, "Уменьшить") }

  internal val increaseLineIcon: @Composable () -> Unit = { Icon(Icons.Default.Add, "Увеличить") }

  /**
   * This uses the same Remove/Add glyphs as the line-quantity icons, but with shorter
   * descriptions.
   */
  internal val fewerGuestsIcon: @Composable () -> Unit = { Icon(Icons.Default.Remove, "Минус") }

  internal val moreGuestsIcon: @Composable () -> Unit = { Icon(Icons.Default.Add, "Плюс") }

  internal val saveDraftButtonText: @Composable RowScope.() -> Unit = { Text("Сохранить черновик") }

  internal val cashPaymentButtonText: @Composable RowScope.() -> Unit = { Text("Наличные") }

  internal val cardPaymentButtonText: @Composable RowScope.() -> Unit = { Text("Карта") }

  internal val mobilePaymentButtonText: @Composable RowScope.() -> Unit = { Text("Мобильный") }

  internal val ordersHeader: @Composable LazyItemScope.() -> Unit = { Text("Активные заказы",
      style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold) }

  internal val ordersEmptyState: @Composable LazyItemScope.() -> Unit = { EmptyState("Активных заказов нет") }

  internal val printOrderButtonText: @Composable RowScope.() -> Unit = { Text("Печать заказа") }

  internal val precheckButtonText: @Composable RowScope.() -> Unit = { Text("Предв. счёт") }

  internal val readyButtonText: @Composable RowScope.() -> Unit = { Text("Готов") }

  internal val cancelOrderButtonText: @Composable RowScope.() -> Unit = { Text("Отменить") }

  internal val cashInButtonText: @Composable RowScope.() -> Unit = { Text("Внесение") }

  internal val cashOutButtonText: @Composable RowScope.() -> Unit = { Text("Изъятие") }

  internal val refundButtonText: @Composable RowScope.() -> Unit = { Text("Возврат продажи") }

  /**
   * This is typed with a `ColumnScope` receiver, the receiver of Card's `content` parameter, so
   * `fiscalizationCard` can pass it straight through. The inner Column only adds the 16.dp padding.
   */
  internal val fiscalizationCardContent: @Composable ColumnScope.() -> Unit = {
        Column(modifier = Modifier.padding(16.dp)) {
          Text("Фискализация", fontWeight = FontWeight.Bold)
          Text("Продажи автоматически передаются в ККМ. При временной недоступности ОФД чек сохраняется в очереди дофискализации.")
        }
      }

  /**
   * This passes the ColumnScope lambda above as Card's content, so the card body is laid out by
   * Card's own column.
   */
  internal val fiscalizationCard: @Composable LazyItemScope.() -> Unit = { Card(content = fiscalizationCardContent) }

  internal val confirmAmountButtonText: @Composable RowScope.() -> Unit = { Text("Подтвердить") }

  internal val amountCancelButtonText: @Composable RowScope.() -> Unit = { Text("Отмена") }

  /**
   * This emits a title and a subtitle as two sibling Texts inside one item scope, with no layout
   * wrapper around them.
   */
  internal val hallsHeader: @Composable LazyItemScope.() -> Unit = { Text("Залы и столы", style = MaterialTheme.typography.headlineSmall,
      fontWeight = FontWeight.Bold)
      Text("Настройка схемы обслуживания выбранной торговой точки")
       }

  internal val hallNameLabel: @Composable () -> Unit = { Text("Название") }

  internal val addHallButtonText: @Composable RowScope.() -> Unit = { Text("Добавить зал") }

  internal val tableNameLabel: @Composable () -> Unit = { Text("Название стола") }

  internal val seatsLabel: @Composable () -> Unit = { Text("Количество мест") }

  internal val addTableButtonText: @Composable RowScope.() -> Unit = { Text("Добавить стол") }

  /**
   * The icon's content description is null because the Text beside it already labels the button.
   * The 8.dp spacer separates the icon from the text inside the RowScope.
   */
  internal val syncButtonContent: @Composable RowScope.() -> Unit = { Icon(Icons.Default.Refresh, null)
      Spacer(Modifier.width(8.dp))
      Text("Синхронизировать") }

  /**
   * The labels "58 мм" and "80 мм" are fixed display strings. Nothing in this object links them to
   * a printer setting.
   */
  internal val narrowPaperLabel: @Composable () -> Unit = { Text("58 мм") }

  internal val widePaperLabel: @Composable () -> Unit = { Text("80 мм") }

  internal val refreshDevicesButtonText: @Composable RowScope.() -> Unit = { Text("Обновить") }

  internal val printTestReceiptButtonText: @Composable RowScope.() -> Unit = { Text("Печать тестового чека") }

  /**
   * This uses the AutoMirrored Logout icon, which flips in right-to-left layouts. The spacer and
   * text follow the same pattern as the sync button.
   */
  internal val logoutButtonContent: @Composable RowScope.() -> Unit = { Icon(Icons.AutoMirrored.Filled.Logout, null)
      Spacer(Modifier.width(8.dp))
      Text("Выйти") }
}
